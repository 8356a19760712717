/*
 * FrameLayout that hosts the capture screen: a SurfacePreview at the bottom, a recording timer
 * text and a focus circle above it, with nearly every public method forwarding to the preview.
 * initSubView builds the three children, wires touch-to-focus and opens the camera. Starting and
 * stopping a recording also drives a one-second chain on the main-looper handler that counts
 * seconds, reports them as recordingTime events and shows them as hh:mm:ss.
 */
package com.velrotor.album.take.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrotor.album.component.view.FocusCircleView;
import com.velrotor.album.take.TimeTaskHandler;
import com.velrotor.album.take.VelrotorTakeManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class TakeVideoView extends FrameLayout {
    private SurfacePreview surface = null;
    private FocusCircleView focusCircleView;
    private TextView textView = null;
    /**
     * Seconds recorded so far; only the timer runnable increases it and stopRecordAction resets
     * it.
     */
    private int mTimeCount = 0;
    /**
     * Main-looper handler, so the runnable always updates textView on the UI thread.
     */
    private TimeTaskHandler mHandler = new TimeTaskHandler();
    private Context mContext;

    /**
     * Reports the count before incrementing it, then shows the incremented value: the first tick,
     * one second after start, reports 0 and shows 00:00:01. A count of 3725 shows 01:02:05.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            VelrotorTakeManager.getInstance().onTakeCallback("recordingTime", mTimeCount);
            mTimeCount++;
            // Hours are not capped: 360000 seconds shows 100:00:00.
            textView.setText(String.format("%02d:%02d:%02d", mTimeCount / 3600, mTimeCount % 3600 / 60, mTimeCount % 60));
            // Reschedules itself every second until stopRecordAction removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    public TakeVideoView(Context context) {
        this(context, null);
    }

    public TakeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void updateSize(int width, int height){
        // A zero width or height is ignored and the preview keeps its current size.
        if (width ==0 || height ==0){
            return;
        }
        Log.e("TAG", "updateSize = width" +width + "height" + height);
        // Only the preview is resized; FrameLayout's params place it at the top-left.
        surface.setLayoutParams(new LayoutParams(width, height));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("TAG","orientation = " + newConfig.orientation);
        // The camera's display angle is recomputed for the new rotation before the preview is
        // resized.
        surface.setDisplayOrientation();
        // The context must be an Activity here, or the cast throws.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        // After the orientation change, the preview is stretched to the full display size.
        surface.setLayoutParams(new LayoutParams(screenWidth, screenHeight));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * This must run before any method that forwards to surface, since surface stays null until
     * here. Later children draw above earlier ones, so the timer and focus circle sit over the
     * preview.
     */
    public void initSubView(int width, int height) {
        surface = new SurfacePreview(getContext());
        // The preview gets the requested size; the timer and circle are laid out separately.
        surface.setLayoutParams(new LayoutParams(width, height));
        addView(surface);

        textView = new TextView(getContext());
        // The timer spans the full width at a fixed 1200 px from the top.
        LayoutParams timeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeParams.topMargin = 1200;
        textView.setLayoutParams(timeParams);
        textView.setGravity(Gravity.CENTER);
        textView.setText("00:00:00");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(15);
        addView(textView);
        // GONE until changeType(2), so it takes no layout space.
        textView.setVisibility(View.GONE);

        focusCircleView=new FocusCircleView(getContext());
        // Added with FrameLayout's default full-size params, so its coordinates match this
        // layout's and setPoint can take touch positions unchanged.
        focusCircleView.setVisibility(View.INVISIBLE);
        addView(focusCircleView);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // 触摸屏幕
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (focusCircleView!=null){
                            // 获取手指点击的坐标位置
                            // 虚拟一个圆圈
                            focusCircleView.myViewScaleAnimation(focusCircleView);
                            // setPoint moves both the ring and its pivot, so the shrink centres on
                            // the finger.
                            focusCircleView.setPoint(x,y);
                        }
                        break;
                    default:
                        break;
                }
                // Every touch action, moves and lifts included, reaches focusOnTouch, so each sets
                // a new focus area and starts autofocus.
                surface.focusOnTouch(event);
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });


        // Opening the camera after the preview is added means surfaceCreated will start preview
        // once the surface exists.
        openCamera();
    }

    public void openCamera() {
        surface.openCamera();
    }

    public void useFrontCamera(Boolean isf) {
        surface.useFrontCamera(isf);
    }

    public void setEventCallback(UniJSCallback callback) {
        surface.setEventCallback(callback);
    }

    public void flashLightAction(Boolean isOn) {
        surface.flashLightAction(isOn);
    }

    public void takePicture() {
        surface.takePicture();
    }

    public void startRecordAction() {
        surface.startRecordAction();
        // The first tick runs one second after recording starts.
        mHandler.postDelayed(mTimeRunnable, 1000);
    }

    /**
     * The count and text are reset so the next recording starts again from 00:00:00.
     */
    public void stopRecordAction() {
        surface.stopRecordAction();
        // Removing the pending tick ends the self-rescheduling chain.
        mHandler.removeCallback(mTimeRunnable);
        textView.setText("00:00:00");
        mTimeCount = 0;
    }

    /**
     * Type 1 hides the timer, and type 2 shows it. Any other value leaves it unchanged.
     */
    public void changeType(int takeType) {
        // Type 1 also clears the text; the count is left for stopRecordAction to reset.
        if (takeType == 1) {
            textView.setVisibility(View.GONE);
            textView.setText("00:00:00");
        } else if (takeType == 2) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void continueTake(boolean newTake){
        surface.continueTake(newTake);
    }

    public void resetCameraPreview(){
        surface.resetCameraPreview();
    }

    public void setCameraSize(int width, int height){
        surface.setCameraSize(width, height);
    }

    public void frontPictureReverse(boolean reverse){
        surface.frontPictureReverse(reverse);
    }
}
