/*
 * Runs a Wear watch face that shows the local time and date along with a simulated interstellar
 * cruise: the distance travelled in light years, a star name picked by that distance, a progress
 * gauge, and an "Earth" clock that runs faster than local time. The cruise state lives in fields
 * mirrored to the "savedInfo" SharedPreferences file. initWithSavedInfo loads it when the engine
 * is created, and updateSpeed and resetCruise move its baselines and save them again. Each onDraw
 * sets spaceTime to now, and calcDistance and calcEarthTime then extrapolate from the last
 * baseline. Redraws come from a 250 ms handler loop in interactive mode and from time ticks in
 * ambient mode.
 */
package jp.co.mirelor.interstellarwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Digital watch face. On devices with low-bit ambient mode, the text is drawn without
 * anti-aliasing in ambient mode.
 */
public class InterStellarWatchFace extends CanvasWatchFaceService {
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 250;

    /**
     * Clock of the frame being drawn. It is set at the start of each onDraw, and to now by
     * updateSpeed, and read by calcDistance and calcEarthTime.
     */
    GregorianCalendar spaceTime;
    /**
     * Set to now on first launch and by resetCruise, and saved under "departure"; its presence in
     * storage is what marks a launch as not the first.
     */
    private GregorianCalendar departureTime;
    /**
     * Start of the current constant-speed leg. Both calcDistance and calcEarthTime measure elapsed
     * time from here.
     */
    private GregorianCalendar latestChangeSpeedTime;
    /**
     * Earth clock value at latestChangeSpeedTime; calcEarthTime adds the scaled elapsed time to
     * it.
     */
    private GregorianCalendar preEarthTime;
    /**
     * Multiplier applied to elapsed local time for both the Earth clock and the distance.
     * updateSpeed derives it from speed, so the two must change together.
     */
    private long earthTimeFactor = 7;
    private float speed = 0.99f;
    /**
     * Light years already covered when the current leg began, so a speed change keeps the distance
     * already gained.
     */
    private float preDistance=0.0f;
    /**
     * Device width divided by a 320 px design width. Every layout coordinate and text size in
     * onDraw is a design value multiplied by this.
     */
    public static float PX_SCALE;

    @Override
    public Engine onCreateEngine() {
        // Set here, before the Engine exists, because Engine.onCreate reads it to size its paints.
        // For example, a 400 px wide screen gives a scale of 1.25.
        PX_SCALE = getBaseContext().getResources().getDisplayMetrics().widthPixels/320f;
        return new Engine();
    }

    private void initWithSavedInfo(){

        String filename = "savedInfo";
        SharedPreferences savedInfo = getSharedPreferences(filename,Context.MODE_PRIVATE);
        long currentTime = new GregorianCalendar().getTimeInMillis();
        // A missing "departure" key returns the -1 sentinel and marks a first launch. Defaults are
        // written only in that case, so saved progress survives restarts.
        if(savedInfo.getLong("departure",-1) == -1){//first launch
            Log.d("INIT", "first launch");
            SharedPreferences.Editor editor = savedInfo.edit();

            editor.putLong("departure", currentTime);
            editor.putLong("latestChangeSpeedTime", currentTime);
            editor.putLong("preEarthTime", currentTime);
            editor.putLong("earthTimeFactor", 7);
            editor.putFloat("speed", 0.99f);
            editor.putFloat("preDistance", 0);
            // apply writes to disk in the background, but SharedPreferences updates its in-memory
            // values at once, so the reads below already see these defaults.
            editor.apply();
        }else{
            Log.d("INIT","not first launch");
        }
        // The fallbacks to currentTime and the other defaults only matter if a key is missing; on
        // a first launch they match what was just written.
        long departureMilli = savedInfo.getLong("departure", currentTime);
        departureTime = new GregorianCalendar();
        departureTime.setTimeInMillis(departureMilli);

        long latestChangeSpeedTimeMilli = savedInfo.getLong("latestChangeSpeedTime", currentTime);
        latestChangeSpeedTime = new GregorianCalendar();
        latestChangeSpeedTime.setTimeInMillis(latestChangeSpeedTimeMilli);

        long preEarthTimeMilli = savedInfo.getLong("preEarthTime", currentTime);
        preEarthTime = new GregorianCalendar();
        preEarthTime.setTimeInMillis(preEarthTimeMilli);

        earthTimeFactor = savedInfo.getLong("earthTimeFactor", 7);
        speed = savedInfo.getFloat("speed", 0.99f);
        preDistance = savedInfo.getFloat("preDistance",0f);

    }


    private float calcDistance(){
        // Elapsed milliseconds are cut to whole seconds by integer division before the conversion
        // below.
        long intervalFromLatestChangeSpeedSec = (spaceTime.getTimeInMillis() - latestChangeSpeedTime.getTimeInMillis())/1000;

        // Converts seconds to years using a 365-day year. For example, 31,536,000 s gives exactly
        // 1.0.
        float intervalFromLatestChangeSpeed = ((float)intervalFromLatestChangeSpeedSec /60 /60 /24 /365);
        // Distance grows by speed times earthTimeFactor per year of local time. With the defaults
        // 0.99 and 7, one year adds 6.93 light years to preDistance.
        float distance = preDistance + speed * earthTimeFactor * intervalFromLatestChangeSpeed;
        // Going through String.valueOf gives BigDecimal the float's short decimal form rather than
        // its exact binary value. CEILING then rounds up to three decimals, so 6.9301 becomes
        // 6.931.
        BigDecimal bd = new BigDecimal(String.valueOf(distance));
        bd = bd.setScale(3, RoundingMode.CEILING);

        return (float) bd.doubleValue();
    }

    private GregorianCalendar calcEarthTime(){
        long intervalFromLatestChangeSpeedMilli = spaceTime.getTimeInMillis() - latestChangeSpeedTime.getTimeInMillis();
        // The Earth clock runs earthTimeFactor times faster than local time since the last speed
        // change. At factor 7, one local hour moves it 7 hours past preEarthTime.
        long earthMilli =  preEarthTime.getTimeInMillis() + earthTimeFactor * intervalFromLatestChangeSpeedMilli;
        GregorianCalendar earthCal = new GregorianCalendar();
        earthCal.setTimeInMillis(earthMilli);
        return earthCal;
    }

    /**
     * Restarts the cruise at now with zero distance and the Earth clock equal to local time. Speed
     * and earthTimeFactor are kept, so the next leg runs at the current speed.
     */
    public void resetCruise(){
        String filename = "savedInfo";
        SharedPreferences savedInfo = getSharedPreferences(filename,Context.MODE_PRIVATE);
        long currentTime = new GregorianCalendar().getTimeInMillis();

        departureTime = new GregorianCalendar();
        departureTime.setTimeInMillis(currentTime);
        latestChangeSpeedTime = new GregorianCalendar();
        latestChangeSpeedTime.setTimeInMillis(currentTime);
        preEarthTime = new GregorianCalendar();
        preEarthTime.setTimeInMillis(currentTime);
        preDistance = 0f;
        Log.d("RESET", "reset cruise");

        SharedPreferences.Editor editor = savedInfo.edit();
        editor.putLong("departure", currentTime);
        editor.putLong("latestChangeSpeedTime", currentTime);
        editor.putLong("preEarthTime", currentTime);
        editor.putFloat("preDistance", preDistance);
        editor.apply();
    }

    /**
     * Closes the current leg at now and opens a new one at speed v. The order matters: the totals
     * are computed at the old rate, then the rate changes, then the baseline time moves.
     */
    public void updateSpeed(float v){
        Log.d("UPDATE", "change speed : "+v);

        // Both baselines must be taken before speed, earthTimeFactor and latestChangeSpeedTime
        // change, so the elapsed span up to now is still counted at the old rate. Both read
        // spaceTime, so it is set to now first.
        spaceTime = new GregorianCalendar();
        preEarthTime = calcEarthTime();
        preDistance = calcDistance();

        speed = v;
        // Exact float comparisons against the same literals the caller must pass. For example,
        // 0.999f maps to 22, and any value not listed falls through to 707.
        if(speed == 0.99f){
            earthTimeFactor = 7L;
        }else if(speed == 0.999f){
            earthTimeFactor = 22L;
        }else if(speed == 0.9999f){
            earthTimeFactor = 71L;
        }else if(speed == 0.99999f){
            earthTimeFactor = 224L;
        }else{
            earthTimeFactor = 707L;
        }
        // The new baseline is the instant the saved totals were computed at.
        latestChangeSpeedTime = (GregorianCalendar) spaceTime.clone();

        // Saves every field the new leg depends on so that initWithSavedInfo can resume it after a
        // restart.
        String filename = "savedInfo";
        SharedPreferences savedInfo = getSharedPreferences(filename,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedInfo.edit();
        editor.putLong("latestChangeSpeedTime", latestChangeSpeedTime.getTimeInMillis());
        editor.putLong("preEarthTime", preEarthTime.getTimeInMillis());
        editor.putLong("earthTimeFactor", earthTimeFactor);
        editor.putFloat("speed", speed);
        editor.putFloat("preDistance", preDistance);
        editor.apply();

    }

    /**
     * Returns the name tied to the first threshold that d is below, so the checks must stay in
     * ascending order. For example, 6.93 fails the 4.3 and 5.9 checks and passes 7.7, giving "Wolf
     * 359"; 1424 or more gives the last name.
     */
    private static String getNextStar(float d){
        String retName = "";
        if( d < 4.3 ){
            retName = "α Cen A";
        }else if( d < 5.9 ){
            retName = "Barnard";
        }else if( d < 7.7) {
            retName = "Wolf 359";
        }else if( d < 8.6) {
            retName = "Sirius";
        }else if( d < 9.7 ){
            retName = "Ross 154";
        }else if( d < 11.5 ){
            retName = "Procyon";
        }else if( d < 17.0f ){
            retName = "Altair";
        }else if( d < 25.0f ){
            retName = "Vega";
        }else if( d < 34.0f ){
            retName = "Pollux";
        }else if( d < 43.0f ){
            retName = "Capella";
        }else if( d < 79.0f ){
            retName = "Regulus";
        }else if( d < 140.0f ){
            retName = "Achernar";
        }else if( d < 250.0f ){
            retName = "Spica";
        }else if( d < 309f ){
            retName = "Canopus";
        }else if( d < 324f ){
            retName = "α Crucis";
        }else if( d < 553f ){
            retName = "Antares";
        }else if( d < 863f ){
            retName = "Rigel";
        }else if( d < 1424f ){
            retName = "Deneb";
        }else{
            retName = "NGC4755";
        }
        return retName;
    }

    /**
     * Returns d divided by the first list entry at or above d, which is the fill ratio for the
     * gauge. For example, 6.93 is compared against 7.8 and gives about 0.888. Past 7630 no entry
     * matches and the result stays 0, leaving the gauge empty.
     */
    private float getNextStarRemain(float d){
        float retRemain = 0f;
        float[] starDistanceList = {4.39f, 5.9f, 7.8f,8.6f, 9.7f, 11.5f, 16.73f, 25.0f, 33.72f, 43.0f, 79.0f, 140.0f, 250.0f, 324.0f, 553.0f, 863.0f, 1424.0f, 7630.0f};

        for(int i=0; i< starDistanceList.length; i++){
            if( d <= starDistanceList[i]){
                retRemain = d/starDistanceList[i];
                break;
            }
        }

        // Keeps the fill ratio at most 1 so the white bar never passes the end of the grey track.
        if(retRemain > 1.0f){
            retRemain = 1.0f;
        }

        return retRemain;
    }

    /**
     * Draws the face and manages its redraw timer, its time-zone receiver and its ambient-mode
     * paint settings, reading the cruise state of the outer service.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;

        Paint mBackgroundPaint;
        Paint mTextPaintL;
        Paint mTextPaintM;
        Paint mTextPaintS;
        boolean mAmbient;
        Time mTime;

        /** Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;

        /**
         * Drives interactive redraws. Each message invalidates the face and, while the timer
         * should run, schedules the next one.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next tick to the next 250 ms boundary of wall time. For
                            // example, at a time ending in 1,003 ms, 1003 % 250 is 3, so the delay
                            // is 247 ms and the tick lands at 1,250.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switches mTime to the zone named in the broadcast, then refreshes it to now.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Guards both register and unregister so neither runs twice. Unregistering a receiver that
         * is not registered throws IllegalArgumentException.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        float mXOffset;
        float mYOffset;

        /**
         * Index of the next interactive background frame, cycling from 0 to 6.
         */
        int bgCnt = 0;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Must run before the first draw, because calcDistance and calcEarthTime dereference
            // the baselines it loads.
            initWithSavedInfo();

            // Hands this service to the DataManager singleton as its target.
            DataManager.getInstance().setTarget(InterStellarWatchFace.this);

            setWatchFaceStyle(new WatchFaceStyle.Builder(InterStellarWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setStatusBarGravity(Gravity.CENTER_HORIZONTAL)
                    .build());
            Resources resources = InterStellarWatchFace.this.getResources();
            mYOffset = resources.getDimension(R.dimen.digital_y_offset);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(resources.getColor(R.color.digital_background));

            // The large paint is for the local hours and minutes and the medium one for the Earth
            // time. Both are center-aligned, so their x values in onDraw are text centers.
            mTextPaintL = createTextPaint(resources.getColor(R.color.digital_text), (int)(90 * PX_SCALE), true, true);
            mTextPaintM = createTextPaint(resources.getColor(R.color.digital_text), (int)(39 * PX_SCALE), false, true);

            // Only when PX_SCALE is exactly 320 does the small paint use an unscaled size of 16.
            if(PX_SCALE == 320 ){
                mTextPaintS = createTextPaint(resources.getColor(R.color.digital_text), 16, false, false);
            }else{
                mTextPaintS = createTextPaint(resources.getColor(R.color.digital_text), (int)(16 * PX_SCALE), false, false);
            }

            mTime = new Time();

        }

        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        private Paint createTextPaint(int textColor, int textSize, boolean isLight, boolean isCenter) {
            Paint paint = new Paint();
            paint.setColor(textColor);
            if(isLight) {
                paint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));
            }else{
                paint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
            }
            paint.setAntiAlias(true);
            if(isCenter) {
                paint.setTextAlign(Paint.Align.CENTER);
            }else
            {
                paint.setTextAlign(Paint.Align.LEFT);
            }
            paint.setTextSize(textSize);
            return paint;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // The time-zone receiver is registered only while the face is visible. updateTimer
            // then starts or stops the 250 ms loop to match.
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            InterStellarWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            InterStellarWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            Resources resources = InterStellarWatchFace.this.getResources();
            boolean isRound = insets.isRound();
            // The x offset is read from a different dimension for round and square screens.
            mXOffset = resources.getDimension(isRound
                    ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Acts only on a real change. Anti-aliasing is turned off in ambient mode only on
            // low-bit displays.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                    mTextPaintS.setAntiAlias(!inAmbientMode);
                    mTextPaintM.setAntiAlias(!inAmbientMode);
                    mTextPaintL.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // Fills the whole surface first, so any area the background bitmap does not cover
            // shows the background color.
            canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);

            Bitmap orgBGImg;
            // Ambient mode always uses one fixed image. Interactive frames step through bg0 to
            // bg6, giving a seven-frame animation at the 250 ms tick rate.
            if(mAmbient){
                orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_ambient);
            }else{
                switch(bgCnt){
                    case 0:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg0);
                        break;
                    case 1:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
                        break;
                    case 2:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg2);
                        break;
                    case 3:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg3);
                        break;
                    case 4:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg4);
                        break;
                    case 5:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg5);
                        break;
                    default:
                        orgBGImg = BitmapFactory.decodeResource(getResources(), R.drawable.bg6);
                        break;
                }
                bgCnt++;
                if(bgCnt > 6){
                    bgCnt = 0;
                }
            }

            int areaW = bounds.width();
            // Scales to a width-by-width square, which covers the full face only when the face is
            // at least as wide as it is tall.
            Bitmap bgImg = Bitmap.createScaledBitmap(orgBGImg, areaW, areaW, false);
            canvas.drawBitmap(bgImg, 0,0, new Paint());

            mTime.setToNow();
            // Refreshes the shared clock that calcDistance and calcEarthTime read. It must come
            // before those calls.
            spaceTime = new GregorianCalendar();


            //Date

            String txtDate = getMonthLetter(spaceTime.get(Calendar.MONTH));
            // This yields, for example, "Mar" followed by a two-digit day, a comma and the year,
            // which is 10 characters with a four-digit year.
            txtDate = txtDate.concat(String.format("%02d,%02d",spaceTime.get(Calendar.DAY_OF_MONTH),spaceTime.get(Calendar.YEAR)));
            float txtDatePosY = 91 * PX_SCALE;
            float centerAreaW = 200*PX_SCALE;
            // Centers a block 200 design px wide. On a 320 px face with a scale of 1, it starts at
            // x = 60.
            float contentsOffsetX = (areaW - centerAreaW) /2;
            float txtOffsetX;
            // Runs one step past the string length: step 0 draws the space icon and step i draws
            // character i-1. Each character gets an equal slot, for example (200-17)/10 = 18.3 px
            // at a scale of 1.
            for (int i=0; i < txtDate.length()+1; i++ ){
                txtOffsetX = (centerAreaW - (17 * PX_SCALE)) / txtDate.length() * i + contentsOffsetX;

                if(i >= 1){
                    canvas.drawText(String.valueOf(txtDate.charAt(i-1)), txtOffsetX + 8 * PX_SCALE, txtDatePosY, mTextPaintS);
                }else{
                    Bitmap orgSpaceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.space_icon);
                    Bitmap spaceIcon = Bitmap.createScaledBitmap(orgSpaceIcon, (int) (13 * PX_SCALE), (int) (13 * PX_SCALE), false);
                    canvas.drawBitmap(spaceIcon, txtOffsetX -  1*PX_SCALE, txtDatePosY - 10 * PX_SCALE, new Paint());

                }
            }

            //Hour
            String txtNowTimeH = String.format("%02d", spaceTime.get(Calendar.HOUR_OF_DAY));
            // The hours are centered a quarter of the width in from the left edge plus 21 design
            // px, and the minutes mirror them from the right side.
            canvas.drawText(txtNowTimeH, (areaW/4)+(21*PX_SCALE), 171*PX_SCALE, mTextPaintL);

            //Colon
            canvas.drawText(":", areaW/2, 165*PX_SCALE, mTextPaintL);

            //Minute
            String txtNowTimeM = String.format("%02d", spaceTime.get(Calendar.MINUTE));
            canvas.drawText(txtNowTimeM, (areaW/4*3)-(21*PX_SCALE), 172*PX_SCALE, mTextPaintL);

            Paint.FontMetrics smallFontMetrics = mTextPaintS.getFontMetrics();

            float distance = calcDistance();
            // Clamps negative results to zero before the distance is formatted and used for the
            // star name and gauge.
            if(distance < 0 )distance = 0;

            String strDistance = String.format("%.3f", distance);


            //distance
            canvas.drawText(strDistance + " ly", contentsOffsetX, 187*PX_SCALE - smallFontMetrics.ascent, mTextPaintS);
            Bitmap orgArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
            Bitmap arrowIcon = Bitmap.createScaledBitmap(orgArrowIcon, (int) (12 * PX_SCALE), (int) (11 * PX_SCALE), false);
            canvas.drawBitmap(arrowIcon, contentsOffsetX, 216*PX_SCALE, new Paint());

            //who's next?
            String starName = getNextStar(distance);
            canvas.drawText(starName, contentsOffsetX + (18 * PX_SCALE), 210*PX_SCALE - smallFontMetrics.ascent , mTextPaintS);

            //gauge
            Paint rectPaint = new Paint();
            rectPaint.setStrokeWidth(0);
            rectPaint.setColor(android.graphics.Color.rgb(0x66,0x66,0x66));
            canvas.drawRect(contentsOffsetX,237*PX_SCALE, contentsOffsetX + (84*PX_SCALE), 243*PX_SCALE,rectPaint);
            rectPaint.setColor(android.graphics.Color.rgb(0xFF,0xFF,0xFF));
            // The grey track is 84 design px wide. The white bar over it has the same start and is
            // scaled by the fill ratio, so 0.888 fills about 74.6 px.
            canvas.drawRect(contentsOffsetX,237*PX_SCALE, contentsOffsetX + (84*PX_SCALE)*getNextStarRemain(distance),243*PX_SCALE,rectPaint);


            //Earth Time
            GregorianCalendar earthCal = calcEarthTime();
            Paint.FontMetrics mediumFontMetrics = mTextPaintM.getFontMetrics();
            Bitmap orgEarthIcon = BitmapFactory.decodeResource(getResources(), R.drawable.earth_icon);
            Bitmap earthIcon = Bitmap.createScaledBitmap(orgEarthIcon, (int) (14 * PX_SCALE), (int) (14 * PX_SCALE), false);
            canvas.drawBitmap(earthIcon, (areaW/2), 189*PX_SCALE, new Paint());

            // Unlike the local date, the year here uses "%d" without padding.
            String earthDate = getMonthLetter(earthCal.get(Calendar.MONTH)) + String.format("%02d,%d",earthCal.get(Calendar.DAY_OF_MONTH),earthCal.get(Calendar.YEAR));
            canvas.drawText(earthDate, (areaW/2) + (18 * PX_SCALE), 187*PX_SCALE - smallFontMetrics.ascent, mTextPaintS);

            String txtEarthTimeH = String.format("%02d", earthCal.get(Calendar.HOUR_OF_DAY));
            canvas.drawText(txtEarthTimeH, areaW/2+21*PX_SCALE, 205*PX_SCALE - mediumFontMetrics.ascent, mTextPaintM);

            //Colon
            canvas.drawText(":", areaW/2+51*PX_SCALE, 202*PX_SCALE - mediumFontMetrics.ascent, mTextPaintM);

            //Minute
            String txtEarthTimeM = String.format("%02d", earthCal.get(Calendar.MINUTE));
            canvas.drawText(txtEarthTimeM, areaW/2+81*PX_SCALE, 205*PX_SCALE - mediumFontMetrics.ascent, mTextPaintM);

            Bitmap orgNewtonIcon = BitmapFactory.decodeResource(getResources(), R.drawable.newton_icon);
            Bitmap newtonIcon = Bitmap.createScaledBitmap(orgNewtonIcon, (int) (55 * PX_SCALE), (int) (13 * PX_SCALE), false);
            canvas.drawBitmap(newtonIcon, ((areaW - newtonIcon.getWidth())/2), 261*PX_SCALE, new Paint());


            // In ambient mode the area under the peek card is painted black. Nothing is painted
            // when the card has zero height.
            if(mAmbient){
                // Cut out the area underneath the peek card.
                Rect card = getPeekCardPosition();
                if (card.height() > 0) {
                    Paint cardBG = new Paint();
                    cardBG.setColor(android.graphics.Color.BLACK);
                    canvas.drawRect(card, cardBG);
                }
            }

        }

        /**
         * Maps a Calendar month constant to a three-letter name. Any other value gives an empty
         * string.
         */
        private String getMonthLetter(int i){
            String retMonthStr = "";
            switch(i){
                case Calendar.JANUARY:
                    retMonthStr = "Jan";
                    break;
                case Calendar.FEBRUARY:
                    retMonthStr = "Feb";
                    break;
                case Calendar.MARCH:
                    retMonthStr = "Mar";
                    break;
                case Calendar.APRIL:
                    retMonthStr = "Apr";
                    break;
                case Calendar.MAY:
                    retMonthStr = "May";
                    break;
                case Calendar.JUNE:
                    retMonthStr = "Jun";
                    break;
                case Calendar.JULY:
                    retMonthStr = "Jul";
                    break;
                case Calendar.AUGUST:
                    retMonthStr = "Aug";
                    break;
                case Calendar.SEPTEMBER:
                    retMonthStr = "Sep";
                    break;
                case Calendar.OCTOBER:
                    retMonthStr = "Oct";
                    break;
                case Calendar.NOVEMBER:
                    retMonthStr = "Nov";
                    break;
                case Calendar.DECEMBER:
                    retMonthStr = "Dec";
                    break;
                default:
                    break;
            }
            return retMonthStr;
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Clearing pending messages first ensures only one tick chain exists, even if this is
            // called many times in a row.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Runs only when visible and interactive. In ambient mode, onTimeTick does the
            // redrawing instead.
            return isVisible() && !isInAmbientMode();
        }
    }
}
