/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry serves here:
 * holds the style that a watch face hands to the system, with only the members the face calls.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private final Service mService;
    private final int mCardPeekMode;
    private final int mBackgroundVisibility;
    private final boolean mShowSystemUiTime;
    private final int mStatusBarGravity;

    private WatchFaceStyle(Builder builder) {
        mService = builder.mService;
        mCardPeekMode = builder.mCardPeekMode;
        mBackgroundVisibility = builder.mBackgroundVisibility;
        mShowSystemUiTime = builder.mShowSystemUiTime;
        mStatusBarGravity = builder.mStatusBarGravity;
    }

    public static class Builder {
        private final Service mService;
        private int mCardPeekMode;
        private int mBackgroundVisibility;
        private boolean mShowSystemUiTime = true;
        private int mStatusBarGravity;

        public Builder(Service service) {
            mService = service;
        }

        public Builder setCardPeekMode(int peekMode) {
            mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            mStatusBarGravity = statusBarGravity;
            return this;
        }

        /**
         * This stub exposes none of the stored values, so a built style can only be passed along,
         * not read back; the library class has getters such as getCardPeekMode.
         */
        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
