/*
 * Shows caller-info cards around phone calls and reports call details to the React Native side.
 * onReceive records the number from each phone-state or outgoing-call broadcast, asks for lead
 * details through a local broadcast or a headless service, and registers one shared
 * PhonecallStartEndDetector for call-state changes. The detector turns RINGING, OFFHOOK and IDLE
 * transitions into start, end and missed callbacks, which start or stop CallerInfoService with
 * extras taken from the detector's CallerInfo. When that info has not arrived yet, the callback
 * records a pending card type, and setCallerInfo replays that card once info is supplied. Static
 * fields carry the number, the outgoing start time and the card-disable flag across receiver
 * instances.
 */
package com.galtenex.lmsapp.modules.callerinfo;

import static com.galtenex.lmsapp.modules.callerinfo.CallerInfoService.DIALOG_INCOMING_ENDED;
import static com.galtenex.lmsapp.modules.callerinfo.CallerInfoService.DIALOG_INCOMING_STARTED;
import static com.galtenex.lmsapp.modules.callerinfo.CallerInfoService.DIALOG_OUTGOING_ENDED;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.HeadlessJsTaskService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances; its stored caller info and pending type link the lead
     * lookup to the card callbacks.
     */
    public static PhonecallStartEndDetector listener;
    /**
     * The detector reads this field of the instance that created it, so it is current only when
     * that instance has handled a broadcast.
     */
    protected Context mContext;
    // The incoming or outgoing phone number
    public static String PHONE_NUMBER;
    /**
     * Wall-clock millis stamped when an outgoing call is placed; getCallEndedDuration turns it
     * into seconds and resets it to zero so it is used once.
     */
    protected static long startTime;

    /**
     * While true, startCallerInfoService schedules no card; IDLE handling sets it back to false at
     * the end of each call.
     */
    public static boolean disableCardForCurrentCall;


    public PhoneCallReceiver() {
        Log.d("ReactAndroid", "PhoneCallReceiver constructor");
        // Only the first instance creates the detector. It is an inner class, so its callbacks
        // read mContext of that first instance; startTime is static and shared by all.
        if (listener == null) {
            listener = new PhonecallStartEndDetector();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        Log.d("ReactAndroid", "onReceive : " + intent.getAction());
        String phoneNumber = null;
        if (intent.getExtras() != null) {
            // Overwritten on every broadcast that has extras. It becomes null when
            // "incoming_number" is absent, and IDLE handling then shows no end card.
            PHONE_NUMBER = intent.getStringExtra("incoming_number");
            // Outgoing calls stop here: the number goes to the detector as savedNumber and the
            // start time is stamped, but no lookup runs and this broadcast does not register the
            // listener.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                String number = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                listener.setOutgoingNumber(number);

                startTime = System.currentTimeMillis();
                return;
            }

            phoneNumber = intent.getExtras().getString("incoming_number");


        }

        // Also reached by broadcasts without extras; phoneNumber is then null and the lookup
        // returns at once.
        getLeadInfoFromJS(context, phoneNumber);

        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From here the call-state callbacks go to the shared detector, which drives the card
        // callbacks below.
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        Log.d("ReactAndroid", "Enable listener");
    }


    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, CallerInfo info) {
        // Keeps the last 10 characters, so "+919876543210" gives "9876543210"; shorter numbers
        // stay whole. The key only gates and logs, while the full number goes to the service.
        String callerKey = number;
        if (number != null && number.length() > 10) {
            callerKey = number.substring(number.length() - 10);
        }
        Log.d("ReactAndroid", "onIncomingCallStarted");
        if (callerKey != null) {
            Log.d("ReactAndroid", "onIncomingCallStarted : " + callerKey);
            if (info != null) {
                Log.d("ReactAndroid", "onIncomingCallStarted : callerInfo");

                // The card types double as the pendingType codes replayed by setCallerInfo.
                startCallerInfoService(ctx, info, DIALOG_INCOMING_STARTED, number, 500);
            } else if (listener != null) {
                Log.d("ReactAndroid", "onIncomingCallStarted : null");
                // Recorded so setCallerInfo can show this card once info arrives; a later pending
                // card overwrites it.
                listener.setPendingType(DIALOG_INCOMING_STARTED);
            }
        }
    }

    protected void onIncomingCallEnded(Context ctx, String number, CallerInfo info) {
        // The running card is stopped first, so the start card disappears even when the end card
        // is only pending.
        hideDialog(ctx);
        String callerKey = number;
        if (number != null && number.length() > 10) {
            callerKey = number.substring(number.length() - 10);
        }
        Log.d("ReactAndroid", "onIncomingCallEnded");
        if (callerKey != null) {
            Log.d("ReactAndroid", "onIncomingCallEnded : " + callerKey);
            if (info != null) {
                Log.d("ReactAndroid", "onIncomingCallEnded : callerInfo");
                startCallerInfoService(ctx, info, DIALOG_INCOMING_ENDED, number, 500);
            } else if (listener != null) {
                Log.d("ReactAndroid", "onIncomingCallEnded : null");
                listener.setPendingType(DIALOG_INCOMING_ENDED);
            }
        }
    }

    /**
     * Only removes the start card; a missed call gets no end card and no duration event.
     */
    protected void onMissedCall(Context ctx) {
        hideDialog(ctx);
    }

    protected void onOutgoingCallStarted(Context ctx, String number) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, CallerInfo info) {

        String callerKey = number;
        if (number != null && number.length() > 10) {
            callerKey = number.substring(number.length() - 10);
        }
        Log.d("ReactAndroid", "onOutgoingCallEnded");
        if (callerKey != null) {
            Log.d("ReactAndroid", "onOutgoingCallEnded : " + callerKey);
            if (info != null) {
                Log.d("ReactAndroid", "onOutgoingCallEnded : callerInfo");
                startCallerInfoService(ctx, info, DIALOG_OUTGOING_ENDED, number, 500);
            } else if (listener != null) {
                Log.d("ReactAndroid", "onOutgoingCallEnded : null");
                listener.setPendingType(DIALOG_OUTGOING_ENDED);
            }

            // Runs whether or not info is known, so the duration event is sent even while the end
            // card is pending.
            getCallEndedDuration(ctx, number, callerKey);
        }
    }

    /**
     * duration is the call-log talk time and callDuration the measured outgoing total, both in
     * seconds; the local broadcast stays inside this app.
     */
    private void sendEvent(Context ctx, String eventName, int duration, String number, int callDuration) {
        Intent intent = new Intent(eventName);
        intent.putExtra("duration", duration);
        intent.putExtra("totalDuration", callDuration);
        intent.putExtra("number", number);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private void startCallerInfoService(final Context context, final CallerInfo callerInfo,
                                        final int type, final String number, int delayInMillis) {
        try {
            // The flag is read when the card is scheduled, not when the runnable fires 500 ms
            // later.
            if (isDisableCardForCurrentCall()) {
                Log.d("ReactAndroid", "onOutgoingCallEnded : diable for current call");
                return;
            }
            // new Handler() binds to the calling thread's looper, so that thread must have one;
            // the surrounding try covers only the scheduling, not the body of run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, CallerInfoService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("caller_dialog", type);
                    Cursor c;
                    try {
                        // Matches call-log rows whose number equals the given number exactly,
                        // newest first; without call-log permission c stays null and last_called
                        // stays empty.
                        c = context.getContentResolver().query(
                                CallLog.Calls.CONTENT_URI,
                                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                                "number=?",
                                new String[]{number}, CallLog.Calls.DATE + " DESC");

                    } catch (SecurityException e) {
                        c = null;
                        e.printStackTrace();
                    }

                    String callDuration = "";
                    // Needs at least two logged calls for the number. With DATE DESC order, the
                    // second row is the call before the latest one.
                    if (c != null && c.getCount() > 1 && c.moveToPosition(1)) {
                        // Example: a previous call logged 3 days 5 hours ago gives 277,200,000 ms,
                        // which toDuration formats as "3 days ago".
                        long duration = System.currentTimeMillis() - Long.valueOf(c.getString(2));
                        callDuration = PhoneCallReceiver.toDuration(duration, true);
                    }
                    if (c != null) {
                        c.close();
                    }

                    intent.putExtra("name", callerInfo.getName());
                    intent.putExtra("models", callerInfo.getCarModel());
                    intent.putExtra("favorite", callerInfo.isFavorite());
                    intent.putExtra("id", callerInfo.getId());
                    intent.putExtra("followup_status", callerInfo.getFollowUpStr());
                    intent.putExtra("last_called", callDuration);
                    intent.putExtra("lms_key", callerInfo.getEnquiryId());
                    intent.putExtra("deep_link", callerInfo.getDeepLink());
                    // Stopping first makes the service start again with these extras instead of
                    // keeping the previous card.
                    context.stopService(intent);
                    ContextCompat.startForegroundService(context, intent);
                }
            }, delayInMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideDialog(Context context) {
        Intent intent = new Intent(context, CallerInfoService.class);
        context.stopService(intent);
    }

    private void getCallEndedDuration(final Context ctx, final String number, final String callerKey) {
        // The one-second wait gives the ended call time to appear in the call log.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int duration = 0;
                try {
                    Cursor cursor = mContext.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI,
                            new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                            "number=?",
                            new String[]{number}, CallLog.Calls.DATE + " DESC");
                    // The newest row is taken as the call that just ended, and its DURATION column
                    // is its talk time in seconds; with no row the duration stays 0.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        String callDuration = cursor.getString(1);
                        duration = Integer.parseInt(callDuration);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    duration = 0;
                }
                int totalDuration = 0;
                // Example: a call placed 95,400 ms before this runs gives 95. It stays 0 when no
                // outgoing-call broadcast stamped a start.
                if (startTime > 0) {
                    long currentTime = System.currentTimeMillis();
                    totalDuration = (int) ((currentTime - startTime) / 1000);
                    startTime = 0;
                }
                // The event carries the 10-character key, not the full number.
                sendEvent(ctx, "PHONE_CALL_DETAILS", duration, callerKey, totalDuration);

            }
        }, 1000);
    }

    /**
     * @param value     being duration as time in millis
     * @param condensed whether " ago" is appended, e.g. "3 years ago"
     * @return String value.
     */
    public static String toDuration(long value, boolean condensed) {
        // Units run from largest to smallest, so the loop stops at the largest unit with a whole
        // count above zero; a month counts as 30 days and a year as 365.
        List<Long> durations = Arrays.asList(TimeUnit.DAYS.toMillis(365),
                TimeUnit.DAYS.toMillis(30),
                TimeUnit.DAYS.toMillis(1),
                TimeUnit.HOURS.toMillis(1),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.SECONDS.toMillis(1));
        List<String> durationNames = Arrays.asList("year", "month", "day", "hr", "min", "sec");

        StringBuffer text = new StringBuffer();
        for (int i = 0; i < durations.size(); i++) {
            Long current = durations.get(i);
            // Integer division drops the remainder: 90,000,000 ms gives 0 years, 0 months, then 1
            // day, so the text is "1 day ago" when condensed.
            long temp = value / current;
            if (temp > 0) {
                text.append(temp).append(" ").append(durationNames.get(i)).append(temp != 1 ? "s" : "");
                if (condensed) text.append(" ago");
                break;
            }
        }
        // Zero, negative or sub-second values give "Just now", and condensed then has no effect.
        if ("".equals(text.toString())) return "Just now";
        else return text.toString();
    }

    public static void setDisableCardForCurrentCall(boolean value) {
        disableCardForCurrentCall = value;
    }

    public static boolean isDisableCardForCurrentCall() {
        return disableCardForCurrentCall;
    }

    public void getLeadInfoFromJS(Context context, String phoneNumber) {
        Log.d("ReactAndroid", "getLeadInfoFromJS");
        // Lookups need at least 10 characters and are skipped while the detector still holds info,
        // which IDLE handling clears 2 s after a call ends.
        if (phoneNumber == null || phoneNumber.length() < 10 || (listener != null && listener.getCallerInfo() != null)) {
            //Invalid phone number
            // or
            //callerinfo available
            return;
        }
        String callerKey = phoneNumber;
        if (phoneNumber != null && phoneNumber.length() > 10) {
            callerKey = phoneNumber.substring(phoneNumber.length() - 10);
        }
        Log.d("ReactAndroid", "getLeadInfoFromJS : " + callerKey);
        // In the foreground the request goes out as a local CALL_STARTED broadcast with zero
        // durations; otherwise GetLeadDetailsService is started with the key.
        if (isAppInForeground(context.getApplicationContext())) {
            Log.d("ReactAndroid", "getLeadInfoFromJS : foreground");
            sendEvent(context, "CALL_STARTED", 0, callerKey, 0);
        } else {
            Log.d("ReactAndroid", "getLeadInfoFromJS : background");
            Intent intent = new Intent(context.getApplicationContext(), GetLeadDetailsService.class);
            intent.putExtra("number", callerKey);
            // A failed service start is only logged, so no lookup runs for this call.
            try {
                context.getApplicationContext().startService(intent);
                HeadlessJsTaskService.acquireWakeLockNow(context.getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public class PhonecallStartEndDetector extends PhoneStateListener {
        /**
         * Starting at IDLE means a first IDLE report is dropped by the same-state check.
         */
        int lastState = TelephonyManager.CALL_STATE_IDLE;
        Date callStartTime;
        boolean isIncoming;
        String savedNumber;  //because the passed incoming is only valid in ringing
        /**
         * Null until setCallerInfo supplies it; the callbacks show a card only when it is
         * non-null.
         */
        private CallerInfo callerInfo;

        /**
         * -1 means no card waits for info; otherwise it holds one of the three card types.
         */
        private int pendingType = -1;

        public PhonecallStartEndDetector() {

        }

        public void setCallerInfo(CallerInfo info) {
            Log.d("ReactAndroid", "setCallerInfo");
            // Stored before the null check, so passing null clears the info but leaves pendingType
            // alone.
            callerInfo = info;
            if (info == null) {
                Log.d("ReactAndroid", "setCallerInfo : null");
                return;
            }

            Log.d("ReactAndroid", "setCallerInfo pending : " + pendingType);
            // Replays the waiting card with savedNumber; since info is now non-null the callback
            // shows it instead of pending again. Any other value, such as -1, does nothing.
            switch (pendingType) {
                case DIALOG_INCOMING_STARTED:
                    onIncomingCallStarted(mContext, savedNumber, info);
                    break;
                case DIALOG_INCOMING_ENDED:
                    onIncomingCallEnded(mContext, savedNumber, info);
                    break;
                case DIALOG_OUTGOING_ENDED:
                    onOutgoingCallEnded(mContext, savedNumber, info);
                    break;
            }


            // Cleared after the replay so the same card is not shown twice.
            pendingType = -1;
        }

        public CallerInfo getCallerInfo() {
            return callerInfo;
        }

        public void setOutgoingNumber(String number) {
            this.savedNumber = number;
        }

        public void setPendingType(int type) {
            Log.d("ReactAndroid", "setPendingType : " + type);
            this.pendingType = type;
        }

        public int getPendingType() {
            return this.pendingType;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Repeated reports of the same state change nothing.
            if (lastState == state) {
                //No change, debounce extras
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    isIncoming = true;
                    callStartTime = new Date();
                    // Kept because setCallerInfo replays cards with this number after the ringing
                    // report has passed.
                    savedNumber = incomingNumber;
                    onIncomingCallStarted(mContext, incomingNumber, callerInfo);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        // IDLE to OFFHOOK is taken as an outgoing call, so the next IDLE goes to
                        // onOutgoingCallEnded.
                        isIncoming = false;
                        callStartTime = new Date();
                        if (savedNumber != null) {
                            onOutgoingCallStarted(mContext, savedNumber);
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if (PHONE_NUMBER == null) {
                        // Without a number no end card is shown, but the resets below still run.
                    } else if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        onMissedCall(mContext);
                    } else if (isIncoming) {
                        // End cards use PHONE_NUMBER from the latest broadcast, not savedNumber.
                        onIncomingCallEnded(mContext, PHONE_NUMBER, callerInfo);
                    } else {
                        onOutgoingCallEnded(mContext, PHONE_NUMBER, callerInfo);
                    }

                    // Re-enables cards for the next call once this one ends.
                    setDisableCardForCurrentCall(false);
                    // Info and pending type are cleared 2 s after the end, after the 500 ms card
                    // post; a setCallerInfo arriving in between still replays a pending end card.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ReactAndroid", "Clear callerInfo");
                            if (listener != null) {
                                listener.setCallerInfo(null);
                                listener.setPendingType(-1);
                            }
                        }
                    }, 2000);

                    break;
            }

            // Updated for every changed state, including IDLE ends without a number.
            lastState = state;
        }

    }

    /**
     * Returns true only when a running process named after this package has foreground importance;
     * a null process list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {

                return true;
            }
        }

        return false;
    }


}
