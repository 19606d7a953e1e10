/*
 * Each saveNewFrames call writes only the frames posted since the previous call, numbered from
 * face-00 upward, because mSaved counts the frames already written. The order is fixed: one second
 * of interactive frames, then each tap in a fresh picker followed by a quarter second of frames,
 * then a peek card, ambient mode and a time tick. Debug log lines, apart from LifecycleMonitor,
 * are printed at the end.
 */
package jp.co.mirelor.interstellarwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start: plays the Wear system's part for the face and its picker, on a round 320x320 screen.
 * Run it with {@code mvn -q test -Dtest=WearHost -Dwear.taps=99.9%,Reset}; the face frames and the
 * picker screens go to target/wear/ as PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class WearHost {
    private final File mOut = new File("target/wear");
    private BitmapSurfaceHolder mScreen;
    /**
     * Index of the next frame in mScreen.mFrames still to be written to disk.
     */
    private int mSaved;

    @Test
    public void run() throws IOException {
        mOut.mkdirs();
        InterStellarWatchFace face = Robolectric.buildService(InterStellarWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        mScreen = new BitmapSurfaceHolder(320, 320);
        engine.onCreate(mScreen);
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        // Round insets match the round screen set in @Config.
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        // Idles the main looper for a second of simulated time so that the face's frame timer
        // posts its frames.
        runFace(1000);

        String taps = System.getProperty("wear.taps", "");
        // With no taps given, only the untouched picker is saved.
        if (taps.isEmpty()) {
            savePicker(Robolectric.buildActivity(InterStellarWearableConfigActivity.class).setup().get(), "picker");
        }
        // Splitting an empty string yields one empty label, which the check below skips.
        for (String label : taps.split(",")) {
            if (label.isEmpty()) {
                continue;
            }
            Activity picker = Robolectric.buildActivity(InterStellarWearableConfigActivity.class).setup().get();
            TextView row = findRow(picker, label.trim());
            tap(picker, row, "picker-before-" + label.trim());
            System.out.println("tapped " + label.trim() + ", picker closed: " + picker.isFinishing());
            // Gives the face a quarter second to draw frames after the tap.
            runFace(250);
        }

        engine.onPeekCardPositionUpdate(new Rect(0, 250, 320, 320));
        engine.onAmbientModeChanged(true);
        // In ambient mode frames come only from time ticks, so one tick is sent before the last
        // frames are saved.
        engine.onTimeTick();
        saveNewFrames();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == android.util.Log.DEBUG && !item.tag.equals("LifecycleMonitor")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }

    private void runFace(long millis) throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        saveNewFrames();
    }

    private TextView findRow(Activity picker, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so "99%" also finds "99.99%";
        // only a name view with equal text is taken.
        picker.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == R.id.name && label.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        throw new IllegalArgumentException("no row " + label);
    }

    /** Scrolls the row to the middle of the list, saves the picker, then taps the row where it shows. */
    private void tap(Activity picker, TextView row, String name) throws IOException {
        ScrollView list = picker.findViewById(R.id.speed_picker);
        Rect rect = new Rect();
        row.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(row, rect);
        // Puts the row's centre at the list's vertical middle; ScrollView clamps the value at the
        // ends.
        list.scrollTo(0, rect.centerY() - list.getHeight() / 2);
        savePicker(picker, name);
        int[] at = new int[2];
        // The location is read after the scroll, so the tap lands where the row now shows.
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap on the row.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click the tap posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void savePicker(Activity picker, String name) throws IOException {
        // Idling first lets pending layout run, so the decor view has its size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = picker.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // '%' becomes 'p', so a row labelled 99.9% is saved as picker-before-99.9p.png.
        save(bitmap, name.replace('%', 'p'));
    }

    private void saveNewFrames() throws IOException {
        while (mSaved < mScreen.mFrames.size()) {
            // Frames are named by their index in the holder, two digits wide.
            save(mScreen.mFrames.get(mSaved), String.format("face-%02d", mSaved));
            mSaved++;
        }
    }

    private void save(Bitmap bitmap, String name) throws IOException {
        File file = new File(mOut, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getPath());
    }
}
