/*
 * A WebView that reports horizontal swipes and changes in scroll position to the hosting
 * MainActivity. Each constructor saves its Context in the static activity field and replaces the
 * static GestureDetector, so the view constructed last defines both for every instance.
 * onTouchEvent offers each event to that detector first and to the WebView second.
 * setResetGesture(true) clears the detector, after which touches go straight to the WebView.
 */
package com.welrotia.hybridshop.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.welrotia.hybridshop.player.MainActivity;

public class CustomizedWebView extends WebView {

    /**
     * This is the last Context passed to a constructor, and it is cast to MainActivity on every
     * callback. Inside onFling a failed cast is caught and printed. Inside onScrollChanged it is
     * not caught.
     */
    public static Context activity;
    public static String baseUrl = "";
    private static GestureDetector gestureDetector;

    /**
     * onDown and onFling both return false, so the detector does not claim a gesture and the
     * WebView goes on scrolling normally.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: a fling from (300,500) to (100,520) with velocityX of -800 gives diffX
                // of -200 and diffY of 20. It is mostly horizontal, passes both 100 thresholds and
                // is leftward, so goForward() is called.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly-horizontal flings count, needing over 100 px and over 100 px/s along
                // X. A rightward fling calls goBack() and a leftward one calls goForward().
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            if (activity != null)
                                ((MainActivity) activity).goBack();
                        } else {
                            if (activity != null)
                                ((MainActivity) activity).goForward();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    public CustomizedWebView(Context context) {
        super(context);
        activity = context;
        // The detector is static, so building a second view replaces the first view's detector as
        // well.
        CustomizedWebView.gestureDetector = new GestureDetector(context, gestureListener);
    }

    public CustomizedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
        CustomizedWebView.gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // The content height is multiplied by the scale to get on-screen pixels. For example, a
        // content height of 2000 at scale 1.5 gives 3000.
        int webContentHeight = (int) Math.floor(getContentHeight() * getScale()); // WebView 콘텐츠 Y크기
        int webViewHeight = getMeasuredHeight(); // WebView UI Y크기

        // Checks run in order: top, then bottom, then direction with a 5 px dead band. With a view
        // of 1200 and content of 3000, t=1800 counts as bottom. t=900 after oldt=910 counts as
        // scrolling up, because 900 <= 905. A move of 3 px fires no callback.
        if (t == 0) {
            if (activity != null) ((MainActivity) activity).onScrolledToTop();
        } else if (webViewHeight + t >= webContentHeight) {
            if (activity != null) ((MainActivity) activity).onScrolledToBottom();
        } else if (t <= oldt - 5) {
            if (activity != null) ((MainActivity) activity).onScrollingUp();
        } else if(t>=oldt+5) {
            if (activity != null) ((MainActivity) activity).onScrollingDown();
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = false;
        try {


            // A null detector exists only after setResetGesture(true). From then on, touches get
            // plain WebView handling.
            if (CustomizedWebView.gestureDetector == null)
                return super.onTouchEvent(ev);
            // The WebView sees the event only when the detector has not consumed it. Any exception
            // makes the method return false.
            if (CustomizedWebView.gestureDetector.onTouchEvent(ev) == true)
                res = true;

            else if (super.onTouchEvent(ev) == true)
                res = true;
        }catch(Exception e){
            res = false;
        }

        return res;
    }

    /**
     * Only true has an effect. Because the field is static, this turns off gestures for all
     * instances until a new view is constructed.
     */
    public void setResetGesture(boolean b){
        if(b==true)CustomizedWebView.gestureDetector = null;
    }
}
