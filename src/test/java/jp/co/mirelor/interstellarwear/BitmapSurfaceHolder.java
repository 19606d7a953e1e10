/*
 * Lets a watch face engine draw into memory in tests. lockCanvas hands out a new canvas over the
 * one shared mScreen bitmap, and unlockCanvasAndPost copies that bitmap into mFrames. Each frame
 * therefore stays readable after the next draw overwrites mScreen.
 */
package jp.co.mirelor.interstellarwear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch screen for the face's engine: a SurfaceHolder over a Bitmap. Each posted frame is
 * kept as a copy.
 */
class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap mScreen;
    final List<Bitmap> mFrames = new ArrayList<>();

    BitmapSurfaceHolder(int width, int height) {
        mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Throws IndexOutOfBoundsException when no frame has been posted yet.
     */
    Bitmap lastFrame() {
        return mFrames.get(mFrames.size() - 1);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(mScreen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored, so the whole screen can always be drawn.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // The copy is needed because the next frame redraws mScreen in place; storing mScreen
        // itself would make every entry show the latest frame.
        mFrames.add(mScreen.copy(Bitmap.Config.ARGB_8888, false));
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, mScreen.getWidth(), mScreen.getHeight());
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
