/*
 * Lazily created singleton that passes speed changes and cruise resets to the one watch face
 * registered through setTarget. Registration must come first, because both forwarding methods call
 * into that field.
 */
package jp.co.mirelor.interstellarwear;

public class DataManager {
    private static DataManager instance = null;
    private float currentSpeed = 0;
    private InterStellarWatchFace myWatch;

    private DataManager() {
    }

    public static DataManager getInstance() {
        if(instance == null) instance = new DataManager();

        return instance;
    }

    public void setTarget(InterStellarWatchFace watch) {
        myWatch = watch;
    }

    public void triggerSpeedChange(float speed) {
        myWatch.updateSpeed(speed);
    }

    public void resetCruise() {
        myWatch.resetCruise();
    }
}
