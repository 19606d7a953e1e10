/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry serves
 * here. The Wear system's reports (visibility, ambient mode, properties, time ticks, the peek card)
 * arrive as calls on the Engine, which keeps them; invalidate() draws a frame through onDraw on the
 * canvas of the SurfaceHolder given to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mHolder;
        private boolean mVisible;
        private boolean mInAmbientMode;
        private WatchFaceStyle mWatchFaceStyle;
        private final Rect mPeekCardPosition = new Rect();

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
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

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        /** The system reports where a notification card peeks over the face. */
        public void onPeekCardPositionUpdate(Rect rect) {
            mPeekCardPosition.set(rect);
        }

        public Rect getPeekCardPosition() {
            return mPeekCardPosition;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * Draws at once on the calling thread, unlike the library, whose invalidate() only
         * schedules a redraw that runs later on the engine's handler.
         */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
