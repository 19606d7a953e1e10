/*
 * Drives the watch face the way the system would, then reads its output back as pixels and saved
 * preferences. startFace builds the service and its engine over a BitmapSurfaceHolder, and frame
 * forces one draw and returns it. seedCruise writes a cruise into the savedInfo preferences before
 * startFace, so the face starts from known numbers. Picker tests build
 * InterStellarWearableConfigActivity, find rows by label and tap them, then read back what the tap
 * saved. The preferences are the state shared by the face, DataManager and the picker.
 */
package jp.co.mirelor.interstellarwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** The face and its picker, on a round 320x320 screen (PX_SCALE 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class InterStellarWearTest {
    /**
     * One hour in milliseconds; the seeded times and the expected Earth-time shifts are built from
     * it.
     */
    private static final long HOUR = 3600_000L;
    private static final int WHITE = Color.WHITE;
    /**
     * Background of the first interactive frame; BACKGROUNDS gives the seven colours interactive
     * frames step through, colour i % 7 for frame i.
     */
    private static final int BG0 = Color.rgb(0x10, 0x10, 0x40);
    private static final int[] BACKGROUNDS = {BG0, Color.rgb(0x40, 0x10, 0x10), Color.rgb(0x10, 0x40, 0x10),
            Color.rgb(0x40, 0x10, 0x40), Color.rgb(0x10, 0x40, 0x40), Color.rgb(0x40, 0x30, 0x10),
            Color.rgb(0x20, 0x20, 0x20)};
    /**
     * Background expected once the engine is in ambient mode.
     */
    private static final int BG_AMBIENT = Color.rgb(0x30, 0x30, 0x30);
    /** Where the next star's name, the distance and the gauge are drawn. */
    private static final Rect STAR_NAME = new Rect(78, 208, 158, 232);
    private static final Rect DISTANCE = new Rect(60, 186, 158, 207);
    /**
     * The gauge is checked on this single pixel row.
     */
    private static final int GAUGE_Y = 240;

    /**
     * Reassigned by every startFace call, so a test that launches twice reads only the second
     * face.
     */
    private InterStellarWatchFace mFace;
    private CanvasWatchFaceService.Engine mEngine;
    private BitmapSurfaceHolder mScreen;

    /**
     * The face writes its defaults during this call, as the first-launch test checks, so
     * preferences must be seeded before it.
     */
    private void startFace() {
        mFace = Robolectric.buildService(InterStellarWatchFace.class).create().get();
        mEngine = mFace.onCreateEngine();
        mScreen = new BitmapSurfaceHolder(320, 320);
        mEngine.onCreate(mScreen);
    }

    private Bitmap frame() {
        // The stub engine draws synchronously inside invalidate, so the frame posted by this call
        // is the last one in the holder.
        mEngine.invalidate();
        return mScreen.lastFrame();
    }

    private static SharedPreferences saved() {
        // Mode 0 is Context.MODE_PRIVATE; this is the same file the face and the picker use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedInfo", 0);
    }

    /** Writes a cruise as an earlier run would have saved it. */
    private static void seedCruise(long latestChangeSpeedTime, long preEarthTime, float preDistance,
                                   float speed, long earthTimeFactor) {
        // Departure is put a day before the last speed change; only the launch test reads it back,
        // to check that a seeded cruise is kept as written.
        saved().edit().putLong("departure", latestChangeSpeedTime - 24 * HOUR)
                .putLong("latestChangeSpeedTime", latestChangeSpeedTime)
                .putLong("preEarthTime", preEarthTime)
                .putFloat("preDistance", preDistance)
                .putFloat("speed", speed)
                .putLong("earthTimeFactor", earthTimeFactor).commit();
    }

    /** A frame of a face launched on a cruise that has flown the given distance just now. */
    private Bitmap frameAt(float distance) {
        // Setting both the last change and the Earth baseline to now means almost no time passes
        // before the frame, so the drawn distance is the seeded one. Speed 0.99 with factor 7
        // matches the default cruise.
        long now = System.currentTimeMillis();
        seedCruise(now, now, distance, 0.99f, 7);
        startFace();
        return frame();
    }

    /**
     * Compares exact pixels over the half-open region, so any change of anti-aliasing counts as a
     * difference.
     */
    private static boolean sameRegion(Bitmap a, Bitmap b, Rect region) {
        for (int y = region.top; y < region.bottom; y++) {
            for (int x = region.left; x < region.right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only exactly white pixels count and anti-aliased edges do not, so text checks use lower
     * bounds on this count.
     */
    private static int countWhite(Bitmap frame, Rect region) {
        int count = 0;
        for (int y = region.top; y < region.bottom; y++) {
            for (int x = region.left; x < region.right; x++) {
                if (frame.getPixel(x, y) == WHITE) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int gaugeWidth(Bitmap frame) {
        // Counts across x 60 to 143, the 84 pixels a full gauge covers, so the result is the gauge
        // fill in pixels.
        return countWhite(frame, new Rect(60, GAUGE_Y, 144, GAUGE_Y + 1));
    }

    private static ViewGroup rows(ActivityController<InterStellarWearableConfigActivity> picker) {
        // The picker list has a single child, the row container, whose children are the rows in
        // adapter order.
        return (ViewGroup) ((ScrollView) picker.get().findViewById(R.id.speed_picker)).getChildAt(0);
    }

    /**
     * Matches the label against each row's name text exactly and fails the test if no row has it.
     */
    private static View row(ActivityController<InterStellarWearableConfigActivity> picker, String label) {
        ViewGroup rows = rows(picker);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.name);
            if (label.contentEquals(name.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static int iconColor(View row) {
        ImageView icon = row.findViewById(R.id.icon);
        // The pixel at (16, 16) of the icon bitmap is taken as the colour the icon was tinted.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(16, 16);
    }

    private static ActivityController<InterStellarWearableConfigActivity> openPicker() {
        // setup runs create, start, resume and visible, so the rows are laid out before they are
        // read.
        return Robolectric.buildActivity(InterStellarWearableConfigActivity.class).setup();
    }

    /** Opens the picker and taps the row with the label; returns the picker. */
    private static InterStellarWearableConfigActivity tapInPicker(String label) {
        ActivityController<InterStellarWearableConfigActivity> picker = openPicker();
        row(picker, label).performClick();
        // Runs the work the click posted before the caller reads the preferences.
        shadowOf(Looper.getMainLooper()).idle();
        return picker.get();
    }

    // The system binds the face, and each frame shows the ship's date and time.
    @Test
    public void faceDrawsShipDateAndTime() {
        startFace();
        // With a scale of 1, the pixel coordinates below apply to the screen unscaled.
        assertEquals(1f, InterStellarWatchFace.PX_SCALE, 0f);
        Bitmap frame = frame();
        assertEquals(BG0, frame.getPixel(2, 2));
        assertEquals(Color.rgb(0xFF, 0xCC, 0x33), frame.getPixel(65, 87)); // space icon, slot 0
        assertTrue(countWhite(frame, new Rect(72, 70, 270, 92)) > 50); // date
        assertTrue(countWhite(frame, new Rect(40, 100, 280, 175)) > 500); // hour and minute
    }

    // The read-out of distance, next star, gauge, Earth time and icons.
    @Test
    public void frameShowsCruiseReadOut() {
        // At 5 ly the gauge fills 5 / 5.9 of its 84 px, 71.2, hence 71 with one pixel of slack.
        Bitmap frame = frameAt(5f);
        assertTrue(countWhite(frame, DISTANCE) > 15);
        assertTrue(countWhite(frame, STAR_NAME) > 30);
        assertEquals(WHITE, frame.getPixel(61, 221)); // arrow
        assertEquals(71, gaugeWidth(frame), 1); // 5 of 5.9 ly, of 84 px
        assertEquals(Color.rgb(0x33, 0x99, 0xFF), frame.getPixel(167, 196)); // earth icon
        assertTrue(countWhite(frame, new Rect(178, 185, 290, 250)) > 100); // Earth date and time
        assertEquals(Color.rgb(0x99, 0x66, 0xFF), frame.getPixel(159, 267)); // Newton icon
    }

    @Test
    public void nextStarChangesAtItsThresholds() {
        // Each pair lies just below and just above a point where the next star's name changes. The
        // still- frames show that the name holds between two such points, and that after the last
        // entry it stays the same far beyond it.
        Bitmap alphaCen = frameAt(4.29f);
        Bitmap barnard = frameAt(4.31f);
        Bitmap stillBarnard = frameAt(5.89f);
        Bitmap wolf = frameAt(5.91f);
        Bitmap deneb = frameAt(1423.9f);
        Bitmap ngc = frameAt(1424.1f);
        Bitmap stillNgc = frameAt(5000f);
        assertFalse(sameRegion(alphaCen, barnard, STAR_NAME));
        assertTrue(sameRegion(barnard, stillBarnard, STAR_NAME));
        assertFalse(sameRegion(stillBarnard, wolf, STAR_NAME));
        assertFalse(sameRegion(deneb, ngc, STAR_NAME));
        assertTrue(sameRegion(ngc, stillNgc, STAR_NAME));
    }

    /**
     * At a listed distance the gauge still shows its full 84 px. It shows nothing at 0 and nothing
     * past the last entry, rather than staying full.
     */
    @Test
    public void gaugeFillsTowardTheNextListedDistance() {
        assertEquals(84, gaugeWidth(frameAt(4.39f))); // a bound itself still fills
        assertEquals(0, gaugeWidth(frameAt(0f)));
        assertEquals(0, gaugeWidth(frameAt(8000f))); // past the last entry
    }

    @Test
    public void negativeDistanceShowsAsZero() {
        Bitmap zero = frameAt(0f);
        long now = System.currentTimeMillis();
        // A last speed change a day in the future gives negative elapsed time. The shown distance
        // must then match the zero cruise, and the gauge stays empty.
        seedCruise(now + 24 * HOUR, now, 0f, 0.99f, 7);
        startFace();
        Bitmap ahead = frame();
        assertTrue(sameRegion(zero, ahead, DISTANCE));
        assertEquals(0, gaugeWidth(ahead));
    }

    @Test
    public void distanceRoundsUpToThreeDecimalsInWholeSeconds() {
        // One ship second is one light year here; 5.3 s have passed, of which 5 whole ones count.
        long now = System.currentTimeMillis();
        // Only whole seconds count: 0.0001 plus 5 s at 1 ly per second is 5.0001, which rounds up
        // to 5.001. The extra 0.3 s are dropped, and rounding to nearest would give 5.000.
        seedCruise(now - 5300, now, 0.0001f, 1f, 31536000L);
        startFace();
        frame();
        // A speed change saves the distance flown so far, so it is how the test reads the face's
        // current distance.
        DataManager.getInstance().triggerSpeedChange(0.99f);
        assertEquals(5.001f, saved().getFloat("preDistance", -1), 0f);
    }

    // First launch writes the defaults; a later launch keeps them and goes on from them.
    @Test
    public void firstLaunchWritesDefaultsAndLaterLaunchGoesOn() {
        long before = System.currentTimeMillis();
        startFace();
        long departure = saved().getLong("departure", -1);
        assertTrue(departure >= before && departure <= System.currentTimeMillis());
        assertEquals(departure, saved().getLong("latestChangeSpeedTime", -1));
        assertEquals(departure, saved().getLong("preEarthTime", -1));
        assertEquals(7, saved().getLong("earthTimeFactor", -1));
        assertEquals(0.99f, saved().getFloat("speed", -1), 0f);
        assertEquals(0f, saved().getFloat("preDistance", -1), 0f);

        long now = System.currentTimeMillis();
        // The last change is seeded an hour back, so the next save must add one hour of flight to
        // 12.5 ly.
        seedCruise(now - HOUR, now, 12.5f, 0.999f, 22);
        startFace();
        // The seeded departure survives the launch, so a saved cruise is not overwritten by
        // defaults.
        assertEquals(now - HOUR - 24 * HOUR, saved().getLong("departure", -1));
        frame();
        DataManager.getInstance().triggerSpeedChange(0.999f);
        // One hour is 1/8760 of a year, so 0.999 * 22 / 8760 is about 0.0025 ly; 12.5025 rounds up
        // to 12.503.
        assertEquals(12.503f, saved().getFloat("preDistance", -1), 0f); // 12.5 + 0.999 * 22 ly/y for 1 h
        long earthHours = saved().getLong("preEarthTime", -1) - now;
        // Earth time grows by the factor, so one ship hour adds 22 Earth hours. The 22 * 5000 ms
        // slack allows five seconds of test run time multiplied by the factor.
        assertEquals(22 * HOUR, earthHours, 22 * 5000);
    }

    // The picker lists the speeds, marks the saved one and styles Reset.
    @Test
    public void pickerShowsSpeedsAndMarksSavedOne() {
        // With 0.999 saved, the 99.9% row at index 1 is the one expected to be marked.
        saved().edit().putFloat("speed", 0.999f).commit();
        ActivityController<InterStellarWearableConfigActivity> picker = openPicker();
        ViewGroup rows = rows(picker);
        String[] labels = {"99%", "99.9%", "99.99%", "99.999%", "99.9999%", "Reset"};
        assertEquals(labels.length, rows.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            View row = rows.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            TextView desc = row.findViewById(R.id.desc);
            assertEquals(labels[i], name.getText().toString());
            // The Reset row has its own colour, the saved speed's row is cyan and the others are
            // white; name, description and icon all take the row's colour.
            int color = i == 5 ? Color.rgb(0xFF, 0x33, 0x66) : i == 1 ? Color.rgb(0x33, 0xFF, 0xFF) : WHITE;
            assertEquals(labels[i], color, name.getCurrentTextColor());
            assertEquals(labels[i], color, desc.getCurrentTextColor());
            assertEquals(labels[i], color, iconColor(row));
            assertEquals(i == 5 ? "" : "the speed of light", desc.getText().toString());
        }
    }

    @Test
    public void headerAndRowsFollowTheScroll() {
        ActivityController<InterStellarWearableConfigActivity> picker = openPicker();
        ViewGroup rows = rows(picker);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Before any scroll only the first row is central and fully opaque; the rest sit at
            // half alpha.
            assertEquals(i == 0 ? 1f : 0.5f, rows.getChildAt(i).findViewById(R.id.name).getAlpha(), 0f);
        }
        View header = picker.get().findViewById(R.id.header);
        ScrollView list = picker.get().findViewById(R.id.speed_picker);
        list.scrollTo(0, rows.getChildAt(1).getTop());
        // The header moves up by exactly the scroll offset, so it scrolls away with the list.
        assertEquals(-rows.getChildAt(1).getTop(), header.getTranslationY(), 0f);
        // The old centre row fades half way toward 0.5, the new one half way toward 1.
        assertEquals(0.75f, rows.getChildAt(0).findViewById(R.id.name).getAlpha(), 0f);
        assertEquals(0.75f, rows.getChildAt(1).findViewById(R.id.icon).getAlpha(), 0f);
        // Row 2 was never central, so it stays at 0.5; these checks cover the name, icon and
        // description views alike.
        assertEquals(0.5f, rows.getChildAt(2).findViewById(R.id.desc).getAlpha(), 0f);
        // A negative absolute scroll leaves the header at 0 instead of pushing it down.
        picker.get().onAbsoluteScrollChange(-10);
        assertEquals(0f, header.getTranslationY(), 0f);
    }

    // A tapped speed becomes the face's new speed, from the cruise so far.
    @Test
    public void tappedSpeedSetsNewBaselineAndFactor() {
        long now = System.currentTimeMillis();
        // The Earth baseline is ten hours back while the last change is one hour back, so the
        // saved Earth time should move on by the ship hour times the old factor.
        long preEarthTime = now - 10 * HOUR;
        seedCruise(now - HOUR, preEarthTime, 0f, 0.99f, 7);
        startFace();
        frame();
        // The tap closes the picker and saves 99.9% with its factor 22.
        assertTrue(tapInPicker("99.9%").isFinishing());
        assertEquals(0.999f, saved().getFloat("speed", -1), 0f);
        assertEquals(22, saved().getLong("earthTimeFactor", -1));
        // 0.99 * 7 = 6.93 ly per year over 1/8760 of a year is about 0.00079 ly, which rounding up
        // to three decimals makes 0.001.
        assertEquals(0.001f, saved().getFloat("preDistance", -1), 0f); // 0.99 * 7 ly/y for 1 h, rounded up
        // The shift uses the old factor: one ship hour at factor 7 adds 7 Earth hours, with 7 *
        // 5000 ms of slack for run time.
        assertEquals(7 * HOUR, saved().getLong("preEarthTime", -1) - preEarthTime, 7 * 5000);
        // The new baseline time is the moment of the tap, not the seeded one.
        assertTrue(saved().getLong("latestChangeSpeedTime", -1) >= now);
    }

    @Test
    public void speedChangeCountsUpToTheChangeNotTheLastFrame() throws InterruptedException {
        // One ship second is one light year here; the change comes a second after the last frame.
        long now = System.currentTimeMillis();
        seedCruise(now, now, 0f, 1f, 31536000L);
        startFace();
        frame();
        long afterFrame = System.currentTimeMillis();
        Thread.sleep(1000);
        DataManager.getInstance().triggerSpeedChange(0.99f);
        // The change must count the second slept after the frame. The integer division gives the
        // whole seconds up to then, at least 1, in light years.
        assertTrue(saved().getFloat("preDistance", -1) >= (afterFrame + 1000 - now) / 1000);
        // A face that has drawn no frame yet takes the change too.
        startFace();
        DataManager.getInstance().triggerSpeedChange(0.999f);
        assertEquals(22, saved().getLong("earthTimeFactor", -1));
    }

    @Test
    public void speedChangePicksFactorByExactSpeed() {
        startFace();
        frame();
        float[] speeds = {0.99f, 0.999f, 0.9999f, 0.99999f, 0.999999f, 0.9f};
        // 0.9 is not a listed speed and gets the last factor, 707; the speed itself is still saved
        // exactly as given.
        long[] factors = {7, 22, 71, 224, 707, 707};
        for (int i = 0; i < speeds.length; i++) {
            DataManager.getInstance().triggerSpeedChange(speeds[i]);
            assertEquals(factors[i], saved().getLong("earthTimeFactor", -1));
            assertEquals(speeds[i], saved().getFloat("speed", -1), 0f);
        }
    }

    // Reset starts the cruise again from now, at the same speed.
    @Test
    public void resetRestartsCruiseKeepingSpeed() {
        long now = System.currentTimeMillis();
        // A cruise with distance and Earth time already built up, so the reset has something to
        // clear.
        seedCruise(now - HOUR, now - 10 * HOUR, 12.5f, 0.999f, 22);
        startFace();
        frame();
        assertTrue(tapInPicker("Reset").isFinishing());
        long departure = saved().getLong("departure", -1);
        assertTrue(departure >= now && departure <= System.currentTimeMillis());
        assertEquals(departure, saved().getLong("latestChangeSpeedTime", -1));
        assertEquals(departure, saved().getLong("preEarthTime", -1));
        // Reset clears the distance and moves all three times to the reset moment, but keeps speed
        // 0.999 and factor 22.
        assertEquals(0f, saved().getFloat("preDistance", -1), 0f);
        assertEquals(0.999f, saved().getFloat("speed", -1), 0f);
        assertEquals(22, saved().getLong("earthTimeFactor", -1));
        // The running face goes on from the reset cruise too.
        frame();
        DataManager.getInstance().triggerSpeedChange(0.999f);
        // Only whole seconds count, so a change within a second of the reset saves 0. This shows
        // the running face now counts from the reset and not from 12.5 ly.
        assertEquals(0f, saved().getFloat("preDistance", -1), 0f);
    }

    // 250 ms frames while interactive, none in ambient mode but on a time tick.
    @Test
    public void interactiveFramesCycleAndAmbientWaitsForTimeTick() {
        startFace();
        Bundle properties = new Bundle();
        // Low-bit ambient is switched on so that the ambient frame is drawn without anti-aliasing,
        // as checked below.
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        mEngine.onPropertiesChanged(properties);
        // The peek card covers the bottom 70 rows, y 250 to 319.
        mEngine.onPeekCardPositionUpdate(new Rect(0, 250, 320, 320));
        // Becoming visible registers one time-zone receiver and starts the interactive frame
        // timer.
        mEngine.onVisibilityChanged(true);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(1, app.getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        // Two seconds at 250 ms per frame gives about eight frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int frames = mScreen.mFrames.size();
        assertTrue(frames >= 8);
        for (int i = 0; i < 8; i++) {
            assertEquals(BACKGROUNDS[i % 7], mScreen.mFrames.get(i).getPixel(2, 2)); // bg0 to bg6, then bg0
        }
        // While interactive, the face still draws under the peek card.
        assertNotEquals(Color.BLACK, mScreen.lastFrame().getPixel(10, 300));

        // Entering ambient mode draws one frame at once, read back here as lastFrame.
        mEngine.onAmbientModeChanged(true);
        Bitmap ambient = mScreen.lastFrame();
        assertEquals(BG_AMBIENT, ambient.getPixel(2, 2));
        assertEquals(Color.BLACK, ambient.getPixel(10, 300)); // under the peek card
        for (int y = 100; y < 175; y++) {
            for (int x = 40; x < 280; x++) {
                int pixel = ambient.getPixel(x, y);
                assertTrue(pixel == WHITE || pixel == BG_AMBIENT); // no anti-aliasing
            }
        }
        // In ambient mode no timer runs: two more seconds add no frame, while each time tick adds
        // exactly one.
        frames = mScreen.mFrames.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(frames, mScreen.mFrames.size());
        mEngine.onTimeTick();
        assertEquals(frames + 1, mScreen.mFrames.size());

        // Hiding the face unregisters the receiver it registered on becoming visible.
        mEngine.onVisibilityChanged(false);
        assertEquals(0, app.getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
    }
}
