/*
 * Shows a caller card as a system overlay window for a phone call and opens the matching lead
 * screen from it. Each start command reads the dialog type and lead fields from the intent extras.
 * It then builds and attaches the overlay in showLeadDialog and fills it in setViewsData. The card
 * is dismissed by a swipe, by the back key, by an outside touch on the call-ended variants, or by
 * opening the lead screen. hideDialog then animates it away, removes the window and stops the
 * service. mParent and mCallerView are shared between these steps, and a null mParent means no
 * overlay is attached.
 */
package com.galtenex.lmsapp.modules.callerinfo;

import android.animation.Animator;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.galtenex.lmsapp.ActionBarHomeActivity;
import com.galtenex.lmsapp.R;

public class CallerInfoService extends Service implements View.OnClickListener {
    /**
     * Values of the "caller_dialog" extra. They pick the heading, the button, the dimming and
     * whether an outside touch dismisses the card.
     */
    public static final int DIALOG_INCOMING_STARTED = 0;
    public static final int DIALOG_INCOMING_ENDED = 1;
    public static final int DIALOG_OUTGOING_ENDED = 2;

    public static final String START_SERVICE = "start_service";
    public static final String STOP_SERVICE = "stop_service";

    public static final String TAG = "CallerInfoService";

    /**
     * One of the DIALOG_ constants. It is set before showLeadDialog runs because the window flags
     * depend on it.
     */
    private int mType;
    /**
     * Root overlay view added to the window manager. It is null when nothing is attached,
     * including when overlay permission is missing.
     */
    private LinearLayout mParent;
    private View mCallerView;

    /**
     * Lead fields copied from the start intent; each may be null when its extra is absent.
     */
    private String name,models,followupStr,lastCall,deepLink;
    private boolean favorite;

    /**
     * On Android O and later the service is promoted to the foreground with a placeholder
     * notification on the app's default channel; older versions skip this.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this,getResources().getString(R.string.default_notification_channel_id))
                    .setContentTitle("Service Notification")
                    .setContentText("")
                    .build();

            startForeground(111, notification);
        }
    }

    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first so the service is in the foreground before the overlay is built.
        startForegroundNotification();

        // A missing extra falls back to the incoming-call card.
        mType = intent.getIntExtra("caller_dialog",DIALOG_INCOMING_STARTED);
        // The overlay is built before the fields are read. setViewsData then fills it, or stops
        // the service when showLeadDialog attached nothing.
        showLeadDialog();
        name = intent.getStringExtra("name");
        models = intent.getStringExtra("models");
        favorite = intent.getBooleanExtra("favorite",false);
        followupStr = intent.getStringExtra("followup_status");
        lastCall = intent.getStringExtra("last_called");
        deepLink  = intent.getStringExtra("deep_link");
        setViewsData();
        // Not sticky, so the system does not recreate the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Slides the card off screen in the given direction while fading it, then detaches the window
     * and stops the service once the animation ends. The slide distance is the card width plus a
     * margin dimension, so a 1000 px card with a 40 px margin moves to 1040 or to -1040.
     */
    private void hideDialog(boolean animate, boolean swipeRight){
        if(mParent == null || mCallerView == null) return;
        int swipe = mCallerView.getWidth() + getResources().getDimensionPixelOffset(R.dimen.dimen_sixteen);
        // A zero duration is used where the card must go at once, such as on destroy or before
        // opening the lead screen.
        int duration = animate? 300 : 0;
        int finalSwipe = swipeRight? swipe : ((-1) * swipe);
        mCallerView.animate().translationX(finalSwipe).alpha(0.0f).setDuration(duration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The check keeps a second end callback from removing a window that is already
                // gone.
                if (mParent != null) {
                    WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
                    windowManager.removeView(mParent);
                    mParent = null;
                }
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

    @Override
    public void onDestroy() {
        // Zero duration so the window is removed promptly. It returns at once if hideDialog
        // already cleared mParent.
        hideDialog(false,true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; clients only start it.
        return null;
    }


    /**
     * Copies the stored lead fields into the inflated card. When no overlay is attached there is
     * nothing to show, so the foreground notification is dropped and the service stops.
     */
    private void setViewsData() {
        if (mParent == null) {
            stopForegroundNotification();
            stopSelf();
            return;
        }
        mParent.findViewById(R.id.caller_info_parent);
        TextView headTv             = mParent.findViewById(R.id.caller_info_head);
        TextView tvCallerName       = mParent.findViewById(R.id.caller_info_name);
        TextView tvCallerModel      = mParent.findViewById(R.id.caller_info_model);
        TextView tvCallerStatus     = mParent.findViewById(R.id.caller_lead_status);
        TextView tvFirstLetter      = mParent.findViewById(R.id.name_first_letter);
        TextView tvOpenInDealerMart = mParent.findViewById(R.id.tv_open_in_dealermart);
        TextView tvLastCall         = mParent.findViewById(R.id.caller_info_last_call);
        View vCallImg               = mParent.findViewById(R.id.caller_info_call_image);

        // The incoming-started card has no heading and no update button. Both ended variants show
        // the update button and a heading for their call direction. Other values leave the layout
        // as inflated.
        switch (mType) {
            case DIALOG_INCOMING_STARTED:
				tvOpenInDealerMart.setVisibility(View.GONE);
                headTv.setVisibility(View.GONE);
                break;

            case DIALOG_INCOMING_ENDED:
                headTv.setText(getResources().getString(R.string.incoming_ended_head));
                tvOpenInDealerMart.setText(getResources().getString(R.string.update_in_mart));
                tvOpenInDealerMart.setVisibility(View.VISIBLE);
                headTv.setVisibility(View.VISIBLE);
                break;

            case DIALOG_OUTGOING_ENDED:
                headTv.setText(getResources().getString(R.string.outgoing_ended_head));
                tvOpenInDealerMart.setText(getResources().getString(R.string.update_in_mart));
                tvOpenInDealerMart.setVisibility(View.VISIBLE);
                headTv.setVisibility(View.VISIBLE);
                break;
        }

        if(name!=null){
            tvCallerName.setText(name);
            // Takes the first character as the avatar letter; an empty name yields an empty string
            // instead of throwing.
            tvFirstLetter.setText(name.substring(0,Math.min(1,name.length())));
        }

        if (!isValueNullOrEmpty(models)) {
            tvCallerModel.setText(models);
        } else {
            // INVISIBLE keeps the row's space so the layout does not shift, unlike the last-call
            // row below, which uses GONE.
            tvCallerModel.setVisibility(View.INVISIBLE);
        }

        ImageView imgFav = mParent.findViewById(R.id.img_fav_lead);
        if (favorite) {
            imgFav.setVisibility(View.VISIBLE);
        } else {
            imgFav.setVisibility(View.INVISIBLE);
        }

        if (!isValueNullOrEmpty(followupStr)) {
            tvCallerStatus.setText(followupStr);
        } else {
            tvCallerStatus.setVisibility(View.INVISIBLE);
        }
        tvOpenInDealerMart.setOnClickListener(this);

        // Unlike the fields above, only null or zero length counts as empty here, so "null" or
        // whitespace is still shown.
        if (lastCall != null && lastCall.length() > 0) {
            tvLastCall.setText(lastCall);
            tvLastCall.setVisibility(View.VISIBLE);
            vCallImg.setVisibility(View.VISIBLE);
        } else {
            tvLastCall.setVisibility(View.GONE);
            vCallImg.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the overlay window and attaches it only if the app may draw over other apps, which is
     * always allowed before Android M. TYPE_APPLICATION_OVERLAY is required for overlays from O
     * on, and TYPE_PHONE is used before that.
     */
    private void showLeadDialog() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            // NOT_TOUCH_MODAL passes touches outside the card to the windows behind, and
            // WATCH_OUTSIDE_TOUCH still reports them to the swipe listener as ACTION_OUTSIDE. The
            // lock-screen flags let the card appear over the keyguard and wake the screen.
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT
            );

            // Call-ended cards dim everything behind them by half; the incoming card leaves the
            // call screen undimmed.
            if(mType != DIALOG_INCOMING_STARTED) {
                mParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                mParams.dimAmount = 0.5f;
            }
            // Places the card a fixed dimension below the top edge, centered horizontally.
            mParams.y   = getResources().getDimensionPixelSize(R.dimen.dimen_one_hundered_fifty);
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // A card from an earlier start command is removed, so only the new one stays attached.
            if (mParent != null) {
                windowManager.removeView(mParent);
            }
            // Overrides key dispatch so the back key dismisses the card. Only ACTION_DOWN is
            // consumed, and the matching up event goes to the default handling.
            mParent = new LinearLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            hideDialog(true,true);
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
            };


            // Inflated without a root, so the view has no layout params until addView assigns
            // default LinearLayout params, which the cast below relies on.
            mCallerView = layoutInflater.inflate(R.layout.caller_info, null, false);
            mParent.addView(mCallerView);
           windowManager.addView(mParent, mParams);
            int margin = getResources().getDimensionPixelSize(R.dimen.dimen_eight);
            LinearLayout.LayoutParams  layoutParams = (LinearLayout.LayoutParams)mCallerView.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(margin, margin, margin, margin);
            mCallerView.setLayoutParams(layoutParams);
            mParent.setBackgroundResource(android.R.color.transparent);

            // Swipes dismiss the card in the swipe direction. Outside touches dismiss only the
            // call-ended cards, so the incoming card stays up during the call.
            mParent.setOnTouchListener(new OnSwipeTouchListener(this) {

                @Override
                public void onSwipeRight() {
                    hideDialog(true,true);
                }

                @Override
                public void onSwipeLeft() {
                    hideDialog(true,false);
                }

                @Override
                public void onTouchOutside() {
                    if (mType == DIALOG_INCOMING_ENDED || mType == DIALOG_OUTGOING_ENDED) {
                        hideDialog(true,true);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // A click on either the card root or the update button opens the lead screen.
        switch (v.getId()){
            case R.id.caller_info_parent:
            case R.id.tv_open_in_dealermart:
                openLeadScreen();
                break;
        }
    }


    /**
     * Removes the card at once, then opens the deep link if one was given, otherwise the home
     * activity. NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
     * reuses the activity if it is already on top.
     */
    private void openLeadScreen() {
        hideDialog(false,true);
        Intent intent = new Intent(getApplicationContext(), ActionBarHomeActivity.class);
        if(deepLink != null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //Utility functions

    public static boolean isValueNullOrEmpty(String value){
        // Treats null, an empty string, ".", the text "null" and whitespace-only strings as empty.
        return value == null || value.equals(null)
                || value.equals("") || value.equals(".")
                || value.equals("null") || value.trim().length() == 0;
    }
}
