/*
 * Draws an analog Wear watch face from full-screen bitmap layers: a background plus hour, minute
 * and second hands, with a separate set of images for ambient mode that leaves out the second
 * hand. onCreate loads the source images, onSurfaceChanged scales them to the surface and fixes
 * the centre, and onDraw rotates each hand layer about that centre and prints a digital HH:mm on
 * top. In interactive mode a Handler posts itself about every 50 ms to redraw. Each time the face
 * becomes visible outside ambient mode, a sweep animation runs the hands up from 12 o'clock to the
 * current time. A time-zone receiver is registered only while the face is visible.
 */
package com.galvanex.tornadowatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.TimeZone;

public class AnalogWatchFaceService extends CanvasWatchFaceService {

    /**
     * Shared by every engine and used only for the centred digital time text.
     */
    private static final Typeface TEXT_DIGIT_TYPEFACE =
            Typeface.create("Roboto-light", Typeface.NORMAL);

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Everything the engine does runs on the thread that owns mUpdateTimeHandler, so the animation
     * fields are never touched from two threads.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Frame period for the interactive redraw loop. It also sets the sweep's length: 30 steps
         * at 50 ms each take 1.5 s, which matches the 1.5 s lead that startAnimation adds to the
         * target.
         */
        static final int INTERACTIVE_UPDATE_RATE_MS = 50;

        private static final int MAX_ANIMATION_STEPS = 30;

        /**
         * Unscaled source images taken from resources in onCreate. They are kept only so
         * onSurfaceChanged can rescale them.
         */
        Bitmap mBgBitmap;
        Bitmap mHouBitmap;
        Bitmap mMinBitmap;
        Bitmap mSecBitmap;

        Bitmap mBgAmbBitmap;
        Bitmap mHouAmbBitmap;
        Bitmap mMinAmbBitmap;

        Paint mBitmapPaint;
        Paint mTextPaint;
        /**
         * Surface-sized copies that onDraw paints at (0,0). They stay null until the first
         * onSurfaceChanged, so onDraw depends on that call having happened.
         */
        Bitmap mBgScaledBitmap;
        Bitmap mHouScaledBitmap;
        Bitmap mMinScaledBitmap;
        Bitmap mSecScaledBitmap;

        Bitmap mBgAmbScaledBitmap;
        Bitmap mHouAmbScaledBitmap;
        Bitmap mMinAmbScaledBitmap;

        boolean    mRegisteredTimeZoneReceiver = false;
        private float mCenterX;
        private float mCenterY;

        Calendar mCalendar;
        /**
         * Read from the device properties in onPropertiesChanged; low-bit ambient turns off
         * filtering and anti-aliasing while ambient.
         */
        boolean mLowBitAmbient;
        boolean mBurnInProtection;

        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Each tick during the sweep adds one step to every hand, and after the
                        // 30th tick the flag is cleared. The invalidate below then draws the real
                        // time, and from there on the hands follow the clock.
                        if (mAnimationStarted) {
                            mCurSecAnimationRot += mSecAnimationStep;
                            mCurMinAnimationRot += mMinAnimationStep;
                            mCurHourAnimationRot += mHourAnimationStep;
                            mAnimationStep ++;
                            if (mAnimationStep >= MAX_ANIMATION_STEPS) {
                                stopAnimation();
                            }
                        }

                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Schedules the next tick on the next 50 ms boundary of wall-clock
                            // time rather than 50 ms from now, so drift does not build up; for
                            // example at a time ending in ...1234 ms, 1234 % 50 = 34, giving a 16
                            // ms delay.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler
                                    .sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Sweep state: the current angle of each hand in degrees and how much it grows per handler
         * tick. It is only read while mAnimationStarted is true.
         */
        private boolean mAnimationStarted = false;
        private int mAnimationStep = 0;
        private float mCurHourAnimationRot = 0.0f;
        private float mCurMinAnimationRot = 0.0f;
        private float mCurSecAnimationRot = 0.0f;
        private float mHourAnimationStep = 0.0f;
        private float mMinAnimationStep = 0.0f;
        private float mSecAnimationStep = 0.0f;

        /**
         * A time-zone change only moves the calendar's zone; onDraw reloads the current instant
         * every frame anyway.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            Resources resources = AnalogWatchFaceService.this.getResources();

            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg_int, null);
            // The casts assume each resource is a plain bitmap drawable; any other drawable type
            // would throw ClassCastException here.
            mBgBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            Drawable houDrawable = resources.getDrawable(R.drawable.hou_int, null);
            mHouBitmap = ((BitmapDrawable) houDrawable).getBitmap();
            Drawable minDrawable = resources.getDrawable(R.drawable.min_int, null);
            mMinBitmap  = ((BitmapDrawable) minDrawable).getBitmap();
            Drawable secDrawable = resources.getDrawable(R.drawable.sec_int, null);
            mSecBitmap = ((BitmapDrawable) secDrawable).getBitmap();

            Drawable bgAmbDrawable = resources.getDrawable(R.drawable.bg_amb, null);
            mBgAmbBitmap = ((BitmapDrawable) bgAmbDrawable).getBitmap();
            Drawable houAmbDrawable = resources.getDrawable(R.drawable.hou_amb, null);
            mHouAmbBitmap = ((BitmapDrawable) houAmbDrawable).getBitmap();
            Drawable minAmbDrawable = resources.getDrawable(R.drawable.min_amb, null);
            mMinAmbBitmap = ((BitmapDrawable) minAmbDrawable).getBitmap();

            mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTypeface(TEXT_DIGIT_TYPEFACE);
            mTextPaint.setTextSize(29);

            mCalendar = Calendar.getInstance();

            // setShowSystemUiTime(false) stops the system from drawing its own clock, since onDraw
            // draws the time itself.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
        }

        private void updateTimer() {
            // Removing any pending tick first means calling this repeatedly never starts a second
            // chain of self-posting messages.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The frequent timer runs only while the face is shown and interactive. In ambient
            // mode, redraws come from onTimeTick, mode changes and time-zone broadcasts.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (mLowBitAmbient) {
                // Filtering and anti-aliasing come back on when leaving ambient, because the same
                // flag is set to !inAmbientMode both ways.
                boolean antiAlias = !inAmbientMode;
                mBitmapPaint.setFilterBitmap(antiAlias);
                mTextPaint.setAntiAlias(antiAlias);
            }

            if (mBurnInProtection) {
            }

            // Ambient mode has no handler ticks to move the sweep forward, so it is cancelled and
            // the next frame shows the real time.
            if (inAmbientMode && mAnimationStarted) {
                stopAnimation();
            }

            invalidate();
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Draw the background.

            mCalendar.setTimeInMillis(System.currentTimeMillis());

            canvas.drawColor(Color.BLACK);
            float houRot, minRot, secRot;
            if (mAnimationStarted) {
                houRot = mCurHourAnimationRot;
                minRot = mCurMinAnimationRot;
                secRot = mCurSecAnimationRot;
            }
            else {
                // Each hand takes the smaller units as a fraction, so the hands move smoothly. For
                // example, at 3:15:30.0, fsec = 30 gives 180°, fmin = 15.5 gives 93°, and fhou =
                // 3.2583 gives 97.75°. Calendar.HOUR runs 0–11, so the hour hand wraps every 12
                // hours.
                float fsec = mCalendar.get(Calendar.SECOND)
                        + mCalendar.get(Calendar.MILLISECOND) / 1000.0f;
                secRot = (fsec / 60.0f) * 360.0f;
                float fmin = mCalendar.get(Calendar.MINUTE) + (fsec / 60.0f);
                minRot = (fmin / 60.0f) * 360.0f;
                float fhou = mCalendar.get(Calendar.HOUR) + (fmin / 60.0f);
                houRot = (fhou / 12.0f) * 360.0f;
            }
            if (!isInAmbientMode()) {
                canvas.drawBitmap(mBgScaledBitmap, 0, 0, mBitmapPaint);
                canvas.save();
                // The rotations build on each other within one save/restore: after houRot, turning
                // by minRot - houRot leaves the canvas at minRot in total, and then secRot -
                // minRot gives secRot. Every hand image is a full-face layer drawn at (0,0) and
                // turned about the centre.
                canvas.rotate(houRot, mCenterX, mCenterY);
                canvas.drawBitmap(mHouScaledBitmap, 0, 0, mBitmapPaint);
                canvas.rotate(minRot - houRot, mCenterX, mCenterY);
                canvas.drawBitmap(mMinScaledBitmap, 0, 0, mBitmapPaint);
                canvas.rotate(secRot - minRot, mCenterX, mCenterY);
                canvas.drawBitmap(mSecScaledBitmap, 0, 0, mBitmapPaint);
                canvas.restore();
            }
            else {
                canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mBitmapPaint);
                canvas.save();
                canvas.rotate(houRot, mCenterX, mCenterY);
                canvas.drawBitmap(mHouAmbScaledBitmap, 0, 0, mBitmapPaint);
                canvas.rotate(minRot - houRot, mCenterX, mCenterY);
                canvas.drawBitmap(mMinAmbScaledBitmap, 0, 0, mBitmapPaint);
                canvas.restore();
            }

            // The digital text uses HOUR_OF_DAY, so it reads in 24-hour form even though the hands
            // use the 12-hour field.
            String time = String.format("%02d:%02d"
                , mCalendar.get(Calendar.HOUR_OF_DAY)
                , mCalendar.get(Calendar.MINUTE));
            int tw = (int)mTextPaint.measureText(time, 0, time.length());
            // ascent() is negative, so subtracting half of (descent + ascent) moves the baseline
            // down just enough to centre the glyphs on mCenterY. Subtracting half the measured
            // width centres the text horizontally.
            canvas.drawText(time, mCenterX - tw / 2, mCenterY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }

        @Override
        public void onSurfaceChanged(
                SurfaceHolder holder, int format, int width, int height) {
            // A layer is rebuilt only when it is missing or a different size from the surface.
            // Repeated calls with the same size keep the bitmaps already scaled.
            if (mBgScaledBitmap == null
                    || mBgScaledBitmap.getWidth() != width
                    || mBgScaledBitmap.getHeight() != height) {
                mBgScaledBitmap = Bitmap.createScaledBitmap(mBgBitmap,
                        width, height, true /* filter */);
            }
            if (mHouScaledBitmap == null
                    || mHouScaledBitmap.getWidth() != width
                    || mHouScaledBitmap.getHeight() != height) {
                mHouScaledBitmap = Bitmap.createScaledBitmap(mHouBitmap,
                        width, height, true /* filter */);
            }
            if (mMinScaledBitmap == null
                    || mMinScaledBitmap.getWidth() != width
                    || mMinScaledBitmap.getHeight() != height) {
                mMinScaledBitmap = Bitmap.createScaledBitmap(mMinBitmap,
                        width, height, true /* filter */);
            }
            if (mSecScaledBitmap == null
                    || mSecScaledBitmap.getWidth() != width
                    || mSecScaledBitmap.getHeight() != height) {
                mSecScaledBitmap = Bitmap.createScaledBitmap(mSecBitmap,
                        width, height, true /* filter */);
            }

            if (mBgAmbScaledBitmap == null
                    || mBgAmbScaledBitmap.getWidth() != width
                    || mBgAmbScaledBitmap.getHeight() != height) {
                mBgAmbScaledBitmap = Bitmap.createScaledBitmap(mBgAmbBitmap,
                        width, height, true /* filter */);
            }
            if (mHouAmbScaledBitmap == null
                    || mHouAmbScaledBitmap.getWidth() != width
                    || mHouAmbScaledBitmap.getHeight() != height) {
                mHouAmbScaledBitmap = Bitmap.createScaledBitmap(mHouAmbBitmap,
                        width, height, true /* filter */);
            }
            if (mMinAmbScaledBitmap == null
                    || mMinAmbScaledBitmap.getWidth() != width
                    || mMinAmbScaledBitmap.getHeight() != height) {
                mMinAmbScaledBitmap = Bitmap.createScaledBitmap(mMinAmbBitmap,
                        width, height, true /* filter */);
            }
            // The rotation pivot for every hand layer; it is recomputed here because the layers
            // fill the whole surface.
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                // The zone may have changed while the receiver was unregistered, so it is
                // refreshed before drawing again.
                mCalendar.setTimeZone(TimeZone.getDefault());
                // Each return to visibility replays the sweep from 12 o'clock. The timer doesn't
                // run in ambient mode, so no sweep starts there.
                if (!isInAmbientMode()) {
                    startAnimation(false);
                }
            } else {
                unregisterReceiver();
            }

            // Runs after the sweep has been set up, so the first tick is sent at once and starts
            // moving the hands.
            updateTimer();
        }

        private void registerReceiver() {
            // The flag keeps the receiver from being registered twice, and also keeps it from
            // being unregistered when it isn't registered, which Context.unregisterReceiver
            // rejects with an exception.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        // Prepares the per-step rotations the handler applies over MAX_ANIMATION_STEPS frames.
        private void startAnimation(boolean short_animation) {
            mAnimationStarted = true;
            mAnimationStep = 0;
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            float fsec = mCalendar.get(Calendar.SECOND)
                    + mCalendar.get(Calendar.MILLISECOND) / 1000.0f;
            float fmin = mCalendar.get(Calendar.MINUTE) + (fsec / 60.0f);
            float fhou = mCalendar.get(Calendar.HOUR) + (fmin / 60.0f);
            // The sweep's length in seconds. The second and minute targets are pushed forward by
            // this much, so they land on the time at the moment the sweep ends.
            float fanim = 1.5f;
            if (short_animation) {
                mCurSecAnimationRot = (fsec / 60.0f) * 360.0f;
                mCurMinAnimationRot = (fmin / 60.0f) * 360.0f;
                mCurHourAnimationRot = (fhou / 12.0f) * 360.0f;
                mHourAnimationStep = 12.0f;
                mMinAnimationStep = 12.0f;
                mSecAnimationStep = (360.0f + ((fanim / 60.0f) * 360.0f))
                        / MAX_ANIMATION_STEPS;
            }
            else {
                // All hands start at 12 o'clock, and each step is one thirtieth of the target
                // angle. At 10:20:30.0 the second hand steps ((30 + 1.5) / 60 × 360) / 30 = 6.3°,
                // the minute hand (20.525 / 60 × 360) / 30 = 4.105°, and the hour hand (10.3417 /
                // 12 × 360) / 30 ≈ 10.34°. The hour target has no 1.5 s lead.
                mCurSecAnimationRot = 0.0f;
                mCurMinAnimationRot = 0.0f;
                mCurHourAnimationRot = 0.0f;
                mSecAnimationStep = (((fsec + fanim) / 60.0f) * 360.0f)
                        / MAX_ANIMATION_STEPS;
                mMinAnimationStep = (((fmin + (fanim / 60)) / 60.0f) * 360.0f)
                        / MAX_ANIMATION_STEPS;
                mHourAnimationStep = ((fhou / 12.0f) * 360.0f)
                        / MAX_ANIMATION_STEPS;
            }
        }

        /**
         * Only clears the flag. The stored angles are left as they are, and onDraw ignores them
         * while the flag is false.
         */
        private void stopAnimation() {
            mAnimationStarted = false;
        }
    }
}
