/*
 * Stand-in for the watch's screen (a device): a SurfaceHolder whose canvas draws into a Bitmap
 * of the surface size, so that what the face draws can be read and saved. Only the methods
 * that the face and its engine use do anything.
 */
package watch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class BitmapScreen implements SurfaceHolder {
    private final Bitmap mBitmap;
    private int mFramesPosted;

    public BitmapScreen(int width, int height) {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** What the last frame showed. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** How many frames have been posted. */
    public int getFramesPosted() {
        return mFramesPosted;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(mBitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mFramesPosted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
