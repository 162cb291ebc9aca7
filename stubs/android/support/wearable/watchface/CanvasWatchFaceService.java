/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
 * serves. It holds only the members that the face uses, written from the face's calls: the
 * engine keeps the screen it is given, records visibility and ambient mode as the watch reports
 * them, and draws a frame on invalidate().
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mHolder;
        private boolean mVisible;
        private boolean mInAmbientMode;
        private WatchFaceStyle mWatchFaceStyle;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        @Override
        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        /** Called by the watch with the screen's properties, such as PROPERTY_LOW_BIT_AMBIENT. */
        public void onPropertiesChanged(Bundle properties) {
        }

        /** Called by the watch once a minute. */
        public void onTimeTick() {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return mWatchFaceStyle;
        }

        /** Draws one frame onto the screen. */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            onDraw(canvas, mHolder.getSurfaceFrame());
            mHolder.unlockCanvasAndPost(canvas);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
