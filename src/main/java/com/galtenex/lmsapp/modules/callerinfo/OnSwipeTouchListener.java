/*
 * Turns touches on the caller card into a drag that follows the finger and fades, and into left or
 * right swipe callbacks. Each event first goes to a GestureDetector, whose fling handler raises
 * onSwipeLeft or onSwipeRight, and then to onTouch's own drag handling. Subclasses override the
 * three empty callbacks. mSwiped is shared between the two so a card already swiped away is not
 * snapped back on release.
 */
package com.galtenex.lmsapp.modules.callerinfo;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galtenex.lmsapp.R;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private int mScreenWidth;
    private float startX;
    private boolean mSwiped = false;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        // The screen width in pixels scales the fade during a drag.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        mScreenWidth = point.x;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = gestureDetector.onTouchEvent(event);
        // Drag handling needs the card root inside the touched view; without it only the gesture
        // result is returned.
        View view = v.findViewById(R.id.caller_info_parent);
        if(view == null) return result;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Opacity falls with drag distance and is doubled, so the card stays fully opaque
                // until half the screen width. On a 1000 px screen a 500 px drag gives (1 - 0.5) *
                // 2 = 1, and a 750 px drag gives 0.5.
                float alpha = 1 - Math.abs(event.getRawX() - startX) / mScreenWidth;
                alpha = 2 * alpha;
                int distance = (int)(event.getRawX() - startX);
                view.animate().translationX(distance).alpha(alpha).setDuration(0);
                break;
            case MotionEvent.ACTION_UP:
                // A release without a swipe animates the card back to its start in 300 ms.
                if(!mSwiped) view.animate().translationX(0).alpha(1.0f).setDuration(300);
                break;
            // Reported for touches outside the window when the window watches outside touches.
            case MotionEvent.ACTION_OUTSIDE:
                onTouchOutside();
                break;
        }
        return result;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * A fling counts as a swipe when it moved more than 50 px horizontally at more than 100
         * px/s. The sign of the horizontal distance picks the direction.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    mSwiped = true;
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onTouchOutside() {
    }
}
