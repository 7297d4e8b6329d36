/*
 * Shows a full-width popup about one lead, drawn over other apps at the bottom of the screen, from
 * a started service that stops itself once the popup is closed. Each start command moves the
 * service to the foreground, inflates the scheduler layout with an alert sound, then reads the
 * lead's extras and binds them into the views. mParent is the shared root that every step checks:
 * it is null when no popup is attached, and hideDialog removes it, then either swaps in the snooze
 * or scheduler layout or ends the service. Call, message, WhatsApp and the lead circle are reached
 * by tap or by dragging the circle onto them; each launches an intent, logs a local event and
 * closes the popup, while a snooze duration schedules an alarm broadcast carrying the same extras.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtenex.lmsapp.ActionBarHomeActivity;
import com.galtenex.lmsapp.R;

public class ScheduleBlockerService extends Service implements View.OnClickListener {

    /**
     * Root view attached to the window manager; null means no popup is showing, and both binding
     * methods stop the service when they find it null.
     */
    private LinearLayout mParent;
    /**
     * Inflated content of the current layout, which hideDialog slides and fades out.
     */
    private View leadBlockerView;
    /**
     * Lead details read from the start intent; name, city and model fill the popup, and all of
     * them are copied into the snooze alarm intent.
     */
    private String name, deepLink, cityName,modelName,phoneNumber,langCode;
    /**
     * Both are -1 when the start intent lacks the extra; uniqueCodeForBroadcastIntent is the
     * request code of the snooze PendingIntent, so leads with different codes get separate alarms.
     */
    private  int id, uniqueCodeForBroadcastIntent;
    private String enquiryId;
    private final String TAG = "ScheduleBlockerService";

    /**
     * Looked up again on every setViewData call; the drag listener reads leadCircle and the four
     * action buttons, so they are bound before any drag can start.
     */
    private LinearLayout tvSnooze, tvCall, tvWhatsApp, tvMessage,leadCircle,lead_circle_container,main_top_ll;
    private RelativeLayout main_lead_rl;
    private LinearLayout main_header_top_ll;
    /**
     * Loaded by initFont on every start command, before setViewData applies them.
     */
    private Typeface mediumRoboFont,regularRoboFont;

    /**
     * On Android O and later, posts a notification on the default channel and moves the service to
     * the foreground under id 222; earlier releases skip this.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification =
                    new NotificationCompat.Builder(this, getResources().getString(R.string.default_notification_channel_id))
                            .setContentTitle("Service Notification")
                            .setContentText("")
                            .build();

            startForeground(222, notification);
        }
    }

    /**
     * On O and later, leaves the foreground state; passing true also removes the notification
     * posted under id 222.
     */
    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        initFont();
        showBlockScheduler(false, true);

        // Missing string extras stay null, which TextView shows as empty text.
        name = intent.getStringExtra("name");
        cityName = intent.getStringExtra("city");
        modelName = intent.getStringExtra("model");
        phoneNumber = intent.getStringExtra("phone_number");
        id = intent.getIntExtra("id",-1);
        uniqueCodeForBroadcastIntent = intent.getIntExtra("uniqueCodeForBroadcast", -1);
        enquiryId = intent.getStringExtra("enquiry_id");
        langCode = intent.getStringExtra("langCode");
        deepLink = intent.getStringExtra("deepLink");

        // On a first start without overlay permission, mParent is still null here, so setViewData
        // stops the service instead of binding views.
        setViewData();
        return START_NOT_STICKY;
    }

    private void initFont(){

        // Both typefaces come from the app's assets and are used only by the two binding methods.
        regularRoboFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        mediumRoboFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

    }
    /**
     * Attaches a new popup window holding either the snooze or the scheduler layout; on Android M
     * and later it does nothing without overlay permission, leaving mParent unchanged. isPlaySound
     * is true only on the call from onStartCommand, so layout swaps made by hideDialog stay
     * silent.
     */
    private void showBlockScheduler(boolean isSnoozeVisible, boolean isPlaySound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())))) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);

            WindowManager.LayoutParams params;
            // From Android O, apps can only use TYPE_APPLICATION_OVERLAY for such windows, so
            // older releases fall back to TYPE_SYSTEM_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Full width and content height. FLAG_NOT_TOUCH_MODAL sends touches outside the
                // popup to the windows behind it while FLAG_WATCH_OUTSIDE_TOUCH still reports
                // them, and the lock-screen flags let it show over the keyguard and wake the
                // screen. FLAG_NOT_FOCUSABLE is absent, so the window takes key focus and the Back
                // override below receives key events.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
            }

            // With wrap-content height, bottom gravity anchors the popup to the lower edge of the
            // screen.
            params.gravity = Gravity.BOTTOM;
            // A popup from an earlier start command is removed, so only the new one stays attached.
            if (mParent != null) {
                windowManager.removeView(mParent);
            }
            // Back is consumed on key down: on the scheduler layout it closes the service with an
            // animated slide, and on the snooze layout hideDialog sees the tag and returns to the
            // scheduler.
            mParent = new LinearLayout(ScheduleBlockerService.this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        hideDialog(true, true, false,false);
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // The tag records which layout is showing; hideDialog reads it to send a non-snooze
            // close from the snooze layout back to the scheduler.
            if (isSnoozeVisible) {
                mParent.setTag("snooze");
                leadBlockerView = inflater.inflate(R.layout.blocker_scheduler_snooz, null, false);
            } else {
                mParent.setTag("scheduler");
                leadBlockerView = inflater.inflate(R.layout.blocker_scheduler, null, false);
            }
            mParent.addView(leadBlockerView);
            windowManager.addView(mParent, params);

            // leadBlockerView was inflated with a null root, so its own root size attributes were
            // dropped and addView gave it default LinearLayout params; the width is widened here
            // to fill the popup.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leadBlockerView.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            leadBlockerView.setLayoutParams(layoutParams);
            mParent.setBackgroundResource(android.R.color.transparent);

            // MediaPlayer.create returns null when creation fails, and any failure while logging
            // or playing is caught so the popup still shows; the player releases itself on
            // completion.
            if (isPlaySound) {
                try {
                    // play alert sound
                    sendLogEvent("BlockerPopupAppeared");
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.blocker);
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                } catch (Exception e) {
                    Log.d("ReactAndroid", e.getMessage());
                }
            }
        }
    }

    /**
     * Binds lead data and listeners to the scheduler layout; it always runs right after
     * showBlockScheduler(false, ...), since the ids it looks up belong to that layout.
     */
    private void setViewData() {
        // Reached when no popup could be attached, so the service leaves the foreground and ends.
        if (mParent == null) {
            stopForegroundNotification();
            stopSelf();
            return;
        }
        TextView userName = mParent.findViewById(R.id.lead_username);
        TextView location = mParent.findViewById(R.id.lead_location);
        TextView model = mParent.findViewById(R.id.lead_model);
        TextView lead_count = mParent.findViewById(R.id.lead_count);
        TextView new_lead = mParent.findViewById(R.id.new_lead);
        tvWhatsApp = mParent.findViewById(R.id.whatsapp);
        tvMessage = mParent.findViewById(R.id.message);
        tvCall = mParent.findViewById(R.id.call);
        tvSnooze = mParent.findViewById(R.id.snooze);
        leadCircle = mParent.findViewById(R.id.lead_circle);
        TextView tvMessageLable = mParent.findViewById(R.id.tvMessage);
        TextView tvCallLable = mParent.findViewById(R.id.tvCall);
        TextView tvSnoozeLable = mParent.findViewById(R.id.tvSnooze);
        main_lead_rl = mParent.findViewById(R.id.main_lead_rl);
        main_header_top_ll = mParent.findViewById(R.id.main_header_top_ll);
        main_top_ll = mParent.findViewById(R.id.main_top_ll);
        lead_circle_container = mParent.findViewById(R.id.lead_circle_container);
        // Each listed view is a drop target with its own listener instance; all of them share the
        // service's fields, and the id of the view receiving the drop decides the action in
        // MyDragListener.
        lead_circle_container.setOnDragListener(new MyDragListener());
        main_top_ll.setOnDragListener(new MyDragListener());
        main_header_top_ll.setOnDragListener(new MyDragListener());
        main_lead_rl.setOnDragListener(new MyDragListener());
        leadCircle.setOnDragListener(new MyDragListener());
        tvWhatsApp.setOnDragListener(new MyDragListener());
        tvSnooze.setOnDragListener(new MyDragListener());
        tvCall.setOnDragListener(new MyDragListener());
        tvMessage.setOnDragListener(new MyDragListener());

        // Touch-down starts a drag of the lead circle, with the circle itself as local state. The
        // circle is hidden so that only its shadow moves, and the drag's end makes it visible again.
        leadCircle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Plain text clip data with an empty label and empty text
                    ClipData.Item item = new ClipData.Item("");
                    String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData("", mimeTypes, item);

                    // Instantiates the drag shadow builder.
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(leadCircle);

                    // Starts the drag
                    leadCircle.startDrag(dragData,  // the data to be dragged
                            myShadow,  // the drag shadow builder
                            leadCircle,      // local state
                            0          // flags
                    );

                    leadCircle.setVisibility(View.INVISIBLE);

                    return true;
                } else {
                    return false;
                }
            }
        });
        // A long press opens the lead screen like a tap does, and both paths close the service.
        leadCircle.setOnLongClickListener(new LeadClickListener());
        userName.setText(name);
        location.setText(cityName);
        model.setText(modelName);
        // The count is fixed at one lead per popup.
        lead_count.setText("1");

        // Language code "id", in any letter case, swaps these labels for fixed strings; any other
        // or missing code keeps the layout's own text.
        if(langCode!=null && langCode.equalsIgnoreCase("id")){
            new_lead.setText("Prospek Baru");
            tvMessageLable.setText("Pesan");
            tvCallLable.setText("Telepon");
            tvSnoozeLable.setText("Tunda");
        }

        userName.setTypeface(mediumRoboFont);
        location.setTypeface(regularRoboFont);
        model.setTypeface(regularRoboFont);
        lead_count.setTypeface(mediumRoboFont);
        new_lead.setTypeface(regularRoboFont);

        // The service itself handles all clicks, and onClick tells the views apart by id.
        tvWhatsApp.setOnClickListener(this);
        tvMessage.setOnClickListener(this);
        tvCall.setOnClickListener(this);
        tvSnooze.setOnClickListener(this);
        leadCircle.setOnClickListener(this);

        View outer_circle = mParent.findViewById(R.id.outer_circle);
        // The pulse animation is started on outer_circle each time the scheduler layout is bound.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.pulse);
        outer_circle.startAnimation(myFadeInAnimation);

    }

    /**
     * Binds the snooze layout. Every duration choice sets the snooze alarm and closes the service,
     * while Back returns to the scheduler layout.
     */
    private void setSnoozeViewData() {
        // Mirrors setViewData: without an attached popup there is nothing to bind, so the service
        // ends.
        if (mParent == null) {
            stopForegroundNotification();
            stopSelf();
            return;
        }
        ImageView ivBack = mParent.findViewById(R.id.back);
        ivBack.setOnClickListener(this);

        TextView tv30Sec  = mParent.findViewById(R.id.sec_30);
        TextView tv2Min = mParent.findViewById(R.id.min_2);
        TextView tv5Min = mParent.findViewById(R.id.min_5);
        TextView tv10Min = mParent.findViewById(R.id.min_10);
        TextView tv15Min = mParent.findViewById(R.id.min_15);
        TextView  tv_heading = mParent.findViewById(R.id.heading);

        // Only the heading changes for language code "id"; the duration labels keep the layout
        // text.
        if(langCode!=null && langCode.equalsIgnoreCase("id")){
            tv_heading.setText("Tunda untuk");
        }

        tv30Sec.setTypeface(regularRoboFont);
        tv2Min.setTypeface(regularRoboFont);
        tv5Min.setTypeface(regularRoboFont);
        tv10Min.setTypeface(regularRoboFont);
        tv15Min.setTypeface(regularRoboFont);
        tv_heading.setTypeface(regularRoboFont);

        // Each duration goes through onClick, where its id maps to a number of seconds.
        tv30Sec.setOnClickListener(this);
        tv2Min.setOnClickListener(this);
        tv5Min.setOnClickListener(this);
        tv10Min.setOnClickListener(this);
        tv15Min.setOnClickListener(this);
    }

    /**
     * Slides the popup sideways while fading it, then on animation end removes the window and
     * decides what follows: isSnooze shows the snooze layout, a non-snooze close of a popup tagged
     * "snooze" returns to the scheduler, and every other case ends the service.
     * isCloseSchedulerService forces the end even from the snooze layout; nothing happens when no
     * popup is attached.
     */
    private void hideDialog(final boolean isWithAnimation, final boolean swipeRight, final boolean isSnooze, final boolean isCloseSchedulerService) {
        if (mParent != null && leadBlockerView != null) {
            int animationTime = 300;
            // The offset is the view width plus a margin dimension; e.g. a 1080 px wide view with
            // a 16 px margin moves to 1096 px, or to -1096 when swipeRight is false.
            int x = leadBlockerView.getWidth() + getResources().getDimensionPixelOffset(R.dimen.dimen_sixteen);
            if (!isWithAnimation) {
                // A zero duration still ends the animation and runs the listener, so instant
                // layout swaps and shutdown go through the same end callback.
                animationTime = 0;
            }
            if (!swipeRight) {
                x *= -1;
            }
            leadBlockerView.animate().translationX(x).alpha(0).setDuration(animationTime).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // mParent is read when the animation ends, and each branch sets it to null
                    // before showing a new popup, because showBlockScheduler would otherwise
                    // remove the window just removed here a second time.
                    if (mParent != null) {
                        ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(mParent);
                        if (!isCloseSchedulerService) {
                            if (isSnooze) {
                                mParent = null;
                                showBlockScheduler(true, false);
                                setSnoozeViewData();
                                return;
                            } else if (mParent.getTag().equals("snooze") && !isSnooze){
                                mParent = null;
                                showBlockScheduler(false, false);
                                setViewData();
                                return;
                            } else {
                                mParent = null;
                            }
                        } else {
                            mParent = null;
                        }
                    }
                    // Reached on every path that does not swap layouts, including when mParent was
                    // already null.
                    stopForegroundNotification();
                    stopSelf();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Removes a popup still attached when the service is destroyed, with no animation and the
        // close flag set so no layout is swapped in.
        hideDialog(false, true, false,true);
        super.onDestroy();
    }

    /**
     * Call, WhatsApp, message and circle taps launch their action, then close the service. Snooze
     * swaps layouts without animation, a snooze time sets its alarm and closes the service, and
     * Back returns to the scheduler.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back on the snooze layout: with neither snooze nor close set, hideDialog sees the
            // "snooze" tag and shows the scheduler again.
            case R.id.back:
                hideDialog(false, true, false,false);
                break;
            // Durations are in seconds: 30, 120, 300, 600 and 900, that is 30 s and 2, 5, 10 and
            // 15 minutes.
            case R.id.sec_30:
                setSnoozeTimer(30);
                hideDialog(true, true, false,true);
                break;
            case R.id.min_2:
                setSnoozeTimer(120);
                hideDialog(true, true, false,true);
                break;
            case R.id.min_5:
                setSnoozeTimer(300);
                hideDialog(true, true, false,true);
                break;
            case R.id.min_10:
                setSnoozeTimer(600);
                hideDialog(true, true, false,true);
                break;
            case R.id.min_15:
                setSnoozeTimer(900);
                hideDialog(true, true, false,true);
                break;
            case R.id.snooze:
                // No animation, so the snooze layout replaces the scheduler at once and the
                // service keeps running.
                hideDialog(false, true, true,false);
                break;
            case R.id.whatsapp:
                startWhatsapp();
                hideDialog(true, true, false,true);
                break;
            case R.id.call:
                makeCall();
                hideDialog(true, true, false,true);
                break;
            case R.id.lead_circle:
                openLeadScreen();
                hideDialog(true, true, false,true);
                break;
            case R.id.message:
                sendMessage();
                hideDialog(true, true, false,true);
                break;
        }
    }

    /**
     * The log and chat events are sent before checking whether WhatsApp can open the link, so they
     * fire even when only the toast shows. Any exception on the way is logged and not rethrown.
     */
    private void startWhatsapp() {
        try {
            sendLogEvent("BlockerPopup_WhatsApp");
            sendWhatsappEvent();
            String str = "https://api.whatsapp.com/send?phone=" + phoneNumber;
            PackageManager packageManager = getPackageManager();
            Intent iwhatsapp = new Intent(Intent.ACTION_VIEW);
            // Pinning the package makes the send URL open in WhatsApp rather than a browser.
            iwhatsapp.setPackage("com.whatsapp");
            iwhatsapp.setData(Uri.parse(str));
            iwhatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With the package set, only activities in that package match, so an empty list means
            // nothing there can handle the link.
            boolean isWhatsappInstalled = packageManager.queryIntentActivities(iwhatsapp, 0).size() > 0;
            if (isWhatsappInstalled) {
                startActivity(iwhatsapp);
            } else {
                String message;
                if(langCode!=null && langCode.equalsIgnoreCase("id")){
                    message = "WhatsApp not installed";
                } else{
                    message = "WhatsApp not installed";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Dials directly only when CALL_PHONE is granted; otherwise nothing starts, though the callers
     * still close the popup.
     */
    private void makeCall() {
        sendLogEvent("BlockerPopup_PhoneCall");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, which is
            // why every launch in this class sets it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    private void sendMessage() {
        sendLogEvent("BlockerPopup_SMS");
        // An sms: URI with ACTION_VIEW opens a messaging app addressed to the number without
        // sending anything.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendIntent);
    }

    /**
     * Schedules a wake-up broadcast to ScheduleBlockerBroadcastReceiver time seconds from now,
     * carrying all lead extras plus snoozed_count 1, then shows a toast. The request code is the
     * lead's unique code, and AlarmManager replaces an alarm set for an equal PendingIntent, so a
     * second snooze with the same code moves the earlier alarm instead of adding one.
     */
    private void setSnoozeTimer(long time) {
        sendLogEvent("BlockerPopup_Snoozed_"+time);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), ScheduleBlockerBroadcastReceiver.class);
        intent.putExtra("name", name);
        intent.putExtra("city", cityName);
        intent.putExtra("model",modelName);
        intent.putExtra("phone_number",phoneNumber);
        intent.putExtra("langCode",langCode);
        intent.putExtra("deepLink", deepLink);
        intent.putExtra("id",id);
        intent.putExtra("enquiry_id",enquiryId);
        intent.putExtra("snoozed_count", 1);
        intent.putExtra("uniqueCodeForBroadcast", uniqueCodeForBroadcastIntent);
        intent.setAction("snoozed_broadcast");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), uniqueCodeForBroadcastIntent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // time is in seconds; e.g. 300 sets the alarm 300000 ms after the current wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, pendingIntent);

        // Integer division: 30 gives 0 and reads "30 secs", 120 gives 2 and reads "2 mins", while
        // exactly 60 gives 1 and still reads "60 secs".
        long timeInMinutes = time/60;
        String message;

        if(langCode!=null && langCode.equalsIgnoreCase("id")){
            message = "Tunda peringatan selama ";
        } else{
            message = "Snooze alert set for ";
        }

        //show minutes only when more than one minute
        if(timeInMinutes> 1){
            message = message+timeInMinutes+" mins";
        } else{
            message = message+time+" secs";
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the app's home activity or, when a deep link was passed, whatever activity handles
     * that URI; SINGLE_TOP reuses the activity if it is already on top of its task.
     */
    private void openLeadScreen() {
        sendLogEvent("BlockerPopup_CenterBubble");
        Intent intent = new Intent(getApplicationContext(), ActionBarHomeActivity.class);
        if (deepLink != null) {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(deepLink));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void sendLogEvent(String event) {
        // Local broadcasts reach only receivers registered in this process through
        // LocalBroadcastManager; the event name travels in the "name" extra.
        Intent intent = new Intent("LOG_EVENT");
        intent.putExtra("name", event);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    private void sendWhatsappEvent() {
        // Reports a chat action for the lead id on the PHONE_CALL_DETAILS action; the id is -1
        // when the start intent had none.
        Intent intent = new Intent("PHONE_CALL_DETAILS");
        intent.putExtra("leadId", id);
        intent.putExtra("type", "chat");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }


    /**
     * Long-press handler for the lead circle, matching the tap path in onClick.
     */
    class LeadClickListener implements View.OnLongClickListener{
        @Override
        public boolean onLongClick(View v) {
            openLeadScreen();
            hideDialog(true, true, false,true);
            return true;
        }
    }

    /**
     * Returning true for every event, ACTION_DRAG_STARTED included, keeps each registered view
     * that received the start subscribed, so ACTION_DRAG_ENDED reaches each of their listeners,
     * while ACTION_DROP reaches only the view under the release point.
     */
    class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_STARTED");
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_ENTERED");
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_EXITED");
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_LOCATION");
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_ENDED");
                    // Coordinates are read from the end event; only when both are 0 do the four
                    // action buttons get rectangle_shape back, and since every subscribed listener
                    // runs this case, the reset repeats once per view.
                    int x_cord1 = (int) event.getX();
                    int y_cord1 = (int) event.getY();
                    Log.d("DRAG_ENDED", " DRAG_ENDED "+x_cord1+" - "+y_cord1);
                    // Wherever the circle was dropped, even outside every drop target, it shows again.
                    leadCircle.setVisibility(View.VISIBLE);

                    if(x_cord1==0 && y_cord1==0){
                        // setBackground exists only from Jelly Bean, so older releases use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            tvSnooze.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvCall.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvWhatsApp.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvMessage.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                        } else {
                            tvSnooze.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvCall.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvWhatsApp.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                            tvMessage.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rectangle_shape));
                        }
                    }

                    break;

                case DragEvent.ACTION_DROP:
                    Log.d(TAG, "ACTION_DROP event");
                    // The drop target's id picks the action: the buttons act as their taps do, the
                    // container opens the lead screen, and the three layout areas only show the
                    // circle again, leaving the popup open.
                    switch (v.getId()) {
                        case R.id.whatsapp:
                            leadCircle.setVisibility(View.VISIBLE);
                            startWhatsapp();
                            hideDialog(true, true, false,true);
                            break;

                        case R.id.message:
                            leadCircle.setVisibility(View.VISIBLE);
                            sendMessage();
                            hideDialog(true, true, false,true);
                            break;
                        case R.id.call:
                            leadCircle.setVisibility(View.VISIBLE);
                            makeCall();
                            hideDialog(true, true, false,true);
                            break;
                        case R.id.snooze:
                            leadCircle.setVisibility(View.VISIBLE);
                            // Dropping on snooze swaps to the snooze layout with no animation, as
                            // the snooze tap does.
                            hideDialog(false, true, true,false);
                            break;

                        case R.id.lead_circle_container:
                            leadCircle.setVisibility(View.VISIBLE);
                            openLeadScreen();
                            hideDialog(true, true, false,true);
                            break;

                        case R.id.main_lead_rl:
                            leadCircle.setVisibility(View.VISIBLE);
                            break;
                        case R.id.main_header_top_ll:
                            leadCircle.setVisibility(View.VISIBLE);
                            break;
                        case R.id.main_top_ll:
                            leadCircle.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
