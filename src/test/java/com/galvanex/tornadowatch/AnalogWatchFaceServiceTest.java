/*
 * Tests the analog face by playing the watch against its engine. setUp fixes the default zone at
 * UTC and the clock at TIME before building the service, so the face starts from a known time. It
 * then hands the engine a 320x320 BitmapScreen, and the surface change draws the first frame. Each
 * test drives the engine with the watch's callbacks and idles Robolectric's main looper, which
 * moves the clock on and runs the face's posted timer steps. Results are read from the screen:
 * pixel colours sampled on a hand's path, counts of posted frames, and text compared against a
 * reference render. tearDown puts back the zone that tests change.
 */
package com.galvanex.tornadowatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import watch.BitmapScreen;

@RunWith(RobolectricTestRunner.class)
public class AnalogWatchFaceServiceTest {
    // 2026-03-02 10:23:45.000 UTC: hour hand at 311.875, minute at 142.5, second at 270 degrees.
    private static final long TIME = 1772447025000L;
    /**
     * Interactive colours; each is matched within 12 per channel by assertColor. The ambient greys
     * below include a dial colour that is also checked where the second hand would be.
     */
    private static final int DIAL = Color.rgb(20, 40, 110);
    private static final int HOUR = Color.rgb(255, 140, 0);
    private static final int MINUTE = Color.rgb(0, 200, 80);
    private static final int SECOND = Color.rgb(230, 20, 60);
    private static final int DIAL_AMBIENT = Color.rgb(40, 40, 40);
    private static final int HOUR_AMBIENT = Color.rgb(150, 150, 150);
    private static final int MINUTE_AMBIENT = Color.rgb(210, 210, 210);

    /**
     * The default zone before the test, put back in tearDown because tests set UTC and
     * Asia/Kolkata for the whole process.
     */
    private TimeZone mSavedZone;
    private CanvasWatchFaceService mService;
    private CanvasWatchFaceService.Engine mEngine;
    private BitmapScreen mScreen;

    @Before
    public void setUp() {
        mSavedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Set before the service is built so the face's first frame and later readings start from
        // TIME; only idling the looper moves it on.
        SystemClock.setCurrentTimeMillis(TIME);
        mService = Robolectric.buildService(AnalogWatchFaceService.class).create().get();
        mEngine = mService.onCreateEngine();
        mScreen = new BitmapScreen(320, 320);
        mEngine.onCreate(mScreen);
        // The stub engine draws a frame on surface change, so tests can read the screen before the
        // face is shown; the sizes must match the BitmapScreen's.
        mEngine.onSurfaceChanged(mScreen, PixelFormat.RGBA_8888, 320, 320);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mSavedZone);
    }

    @Test
    public void startDeclaresTheFaceAndSetsItsStyle() {
        // Only services that declare the wallpaper interface are returned, so exactly one result
        // shows that the manifest declares this face and no other.
        List<ResolveInfo> faces = mService.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, faces.size());
        assertEquals(AnalogWatchFaceService.class.getName(), faces.get(0).serviceInfo.name);
        WatchFaceStyle style = mEngine.getWatchFaceStyle();
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.getCardPeekMode());
        assertEquals(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE,
                style.getBackgroundVisibility());
        assertFalse(style.getShowSystemUiTime());
        // Straight down at radius 140 no hand passes at TIME, whose hands are near 312, 142.5 and
        // 270 degrees, so the dial colour shows.
        assertColor(DIAL, 180, 140);
    }

    @Test
    public void surfaceChangeScalesTheFaceToTheNewSize() {
        BitmapScreen small = new BitmapScreen(200, 200);
        mEngine.onSurfaceChanged(small, PixelFormat.RGBA_8888, 200, 200);
        // assertColor reads mScreen, so it must point at the new screen. On a 200 pixel face, 135
        // degrees at radius 120 falls at (185, 185), outside the dial, while radius 90 at 315
        // degrees is still inside it.
        mScreen = small;
        assertColor(Color.BLACK, 135, 120);
        assertColor(DIAL, 315, 90);
        assertColor(MINUTE, 142.5, 60);
    }

    @Test
    public void interactiveFaceShowsEveryHandAndTheTwentyFourHourTime() {
        // Twelve hours on the clock reads 22:23:45 and the hands look as at TIME, so only the text
        // shows the 24-hour display.
        SystemClock.setCurrentTimeMillis(TIME + TimeUnit.HOURS.toMillis(12));
        showAfterSweep();
        // Radius 200 at 315 degrees lands near (19, 19), a corner outside the round dial. The idle
        // ends at 22:23:47, so the second hand sits at 47 × 6 = 282 degrees.
        assertColor(Color.BLACK, 315, 200);
        assertColor(HOUR, 311.9, 60);
        assertColor(MINUTE, 142.8, 100);
        assertColor(SECOND, 282, 130);
        assertShowsText("22:23", true);
    }

    @Test
    public void ambientFaceHasNoSecondHandAndRedrawsOnlyOnTimeTick() {
        showAfterSweep();
        // Going ambient redraws at once; at 282 degrees, where the second hand was, only the
        // ambient dial shows.
        mEngine.onAmbientModeChanged(true);
        assertColor(DIAL_AMBIENT, 180, 140);
        assertColor(HOUR_AMBIENT, 311.9, 60);
        assertColor(MINUTE_AMBIENT, 142.8, 100);
        assertColor(DIAL_AMBIENT, 282, 130);
        assertShowsText("10:23", true);

        // Idling a minute posts no frame in ambient mode. Only onTimeTick redraws, by which time
        // the clock is a minute on, so the minute hand moves about six degrees, from 142.8 to
        // 148.8.
        int frames = mScreen.getFramesPosted();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(frames, mScreen.getFramesPosted());
        mEngine.onTimeTick();
        assertColor(MINUTE_AMBIENT, 148.8, 100);
    }

    @Test
    public void sweepRunsThirtyStepsFromTwelveToTheTimeAfterBeingHidden() {
        // Hidden for ten minutes since onCreate: the sweep aims at 10:33:46.5.
        SystemClock.setCurrentTimeMillis(TIME + TimeUnit.MINUTES.toMillis(10));
        mEngine.onVisibilityChanged(true);
        // Each 50 ms step moves each hand a thirtieth of its target. After 700 ms, the frame shown
        // at once plus fourteen steps give 15/30: the second hand is at 279 × 15/30 = 139.5 and
        // the minute hand at 202.7 × 15/30 ≈ 101.3.
        ShadowLooper.idleMainLooper(14 * 50, TimeUnit.MILLISECONDS);
        assertColor(HOUR, 158.4, 60);
        assertColor(MINUTE, 101.3, 100);
        assertColor(SECOND, 139.5, 130);
        ShadowLooper.idleMainLooper(14 * 50, TimeUnit.MILLISECONDS);
        // After 1400 ms the hands are at 29/30 of the way: 279 × 29/30 = 269.7.
        assertColor(SECOND, 269.7, 130);
        ShadowLooper.idleMainLooper(2 * 50, TimeUnit.MILLISECONDS);
        assertColor(SECOND, 279, 130);
        // 279 × 31/30 = 288.3 still shows the dial, so the sweep stopped at its thirtieth step.
        assertColor(DIAL, 288.3, 130);
        assertColor(MINUTE, 202.7, 100);
    }

    @Test
    public void ambientModeStopsTheSweep() {
        mEngine.onVisibilityChanged(true);
        // With no duration the looper runs only what is due now, so the clock stays at TIME and
        // the sweep has barely begun. In either mode the minute hand must still show the full
        // 142.5.
        ShadowLooper.idleMainLooper();
        mEngine.onAmbientModeChanged(true);
        assertColor(MINUTE_AMBIENT, 142.5, 100);
        mEngine.onAmbientModeChanged(false);
        assertColor(MINUTE, 142.5, 100);

        // Shown again while already in ambient mode: no sweep starts that the timer can't run.
        mEngine.onVisibilityChanged(false);
        mEngine.onAmbientModeChanged(true);
        mEngine.onVisibilityChanged(true);
        // The clock has not moved, so the tick's frame must show the minute hand at TIME's 142.5.
        mEngine.onTimeTick();
        assertColor(MINUTE_AMBIENT, 142.5, 100);
    }

    @Test
    public void timerTicksEvery50MsOnlyWhileVisibleAndInteractive() {
        mEngine.onVisibilityChanged(true);
        showAfterSweep();
        // Twenty frames in a second is one every 50 ms.
        assertEquals(20, framesIn(1000));
        mEngine.onAmbientModeChanged(true);
        assertEquals(0, framesIn(1000));
        mEngine.onAmbientModeChanged(false);
        // Runs what returning to interactive posts at once, so the next count holds only the
        // timer's steady frames.
        ShadowLooper.idleMainLooper();
        assertEquals(20, framesIn(1000));
        mEngine.onVisibilityChanged(false);
        assertEquals(0, framesIn(1000));
    }

    @Test
    public void timeZoneReceiverMovesTheFaceOnlyWhileVisible() {
        mEngine.onVisibilityChanged(true);
        showAfterSweep();
        // The receiver is registered with the application only while the face is visible: one now,
        // none once hidden.
        assertEquals(1, timeZoneReceivers());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        mService.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        // Kolkata is five and a half hours ahead, so 10:23:47 reads 15:53:47 and the minute hand
        // moves to 53.78 × 6 ≈ 322.8.
        assertColor(MINUTE, 322.8, 100);

        mEngine.onVisibilityChanged(false);
        assertEquals(0, timeZoneReceivers());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // No broadcast arrives while hidden, yet once shown again the minute hand is back at the
        // UTC time, two seconds later at 142.9.
        showAfterSweep();
        assertColor(MINUTE, 142.9, 100);
    }

    @Test
    public void lowBitScreenDrawsAmbientTextWithoutAntiAliasing() {
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // The low-bit property alone must switch ambient text to aliased drawing; interactive text
        // keeps anti-aliasing.
        mEngine.onPropertiesChanged(properties);
        mEngine.onAmbientModeChanged(true);
        assertShowsText("10:23", false);
        mEngine.onAmbientModeChanged(false);
        assertShowsText("10:23", true);
    }

    private void showAfterSweep() {
        mEngine.onVisibilityChanged(true);
        // Two seconds outlasts the 1.5 s sweep of thirty 50 ms steps, and moves the clock on by
        // two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private int framesIn(long ms) {
        int frames = mScreen.getFramesPosted();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return mScreen.getFramesPosted() - frames;
    }

    /**
     * Counts the receivers the application holds for the zone broadcast, which the face registers
     * while visible.
     */
    private int timeZoneReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size();
    }

    /** The colour at a point on the path of a hand at that angle from 12 o'clock. */
    private void assertColor(int expected, double degrees, double radius) {
        Bitmap frame = mScreen.getBitmap();
        double angle = Math.toRadians(degrees);
        // Bitmap y grows downward, so cos is subtracted: on the 320 screen, 180 degrees at radius
        // 140 samples (160, 300). A pixel passes only if each channel is within 12 and it is fully
        // opaque.
        int x = (int) Math.round(frame.getWidth() / 2.0 + radius * Math.sin(angle));
        int y = (int) Math.round(frame.getHeight() / 2.0 - radius * Math.cos(angle));
        int actual = frame.getPixel(x, y);
        String message = String.format("#%06X at %.1f degrees, radius %.0f: #%06X",
                expected & 0xFFFFFF, degrees, radius, actual & 0xFFFFFF);
        assertTrue(message, Math.abs(Color.red(actual) - Color.red(expected)) <= 12
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 12
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 12
                && Color.alpha(actual) == 255);
    }

    /**
     * The frame is white wherever the same text drawn alone covers a pixel whole, and nowhere
     * that it leaves empty; anti-aliased text leaves light pixels at its edges.
     */
    private void assertShowsText(String text, boolean antiAlias) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create("Roboto-light", Typeface.NORMAL));
        paint.setTextSize(29);
        Bitmap expected = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // Centres a 29 pixel Roboto-light label. x starts half the truncated width left of 160,
        // and the baseline at 160 − (descent + ascent)/2 puts the text's middle at 160 because
        // ascent is negative. The sizes are fixed to the 320 screen.
        new Canvas(expected).drawText(text, 160 - (int) paint.measureText(text) / 2,
                160 - (paint.descent() + paint.ascent()) / 2, paint);
        boolean lightEdges = false;
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 320; y++) {
                int want = expected.getPixel(x, y);
                int got = mScreen.getBitmap().getPixel(x, y);
                // Pixels that the reference covers only in part are skipped, so edge shading
                // cannot fail the match.
                if (want == Color.WHITE || want == 0) {
                    assertEquals(want == Color.WHITE, got == Color.WHITE);
                }
                // Any near-white pixel that is not pure white counts as an anti-aliased edge.
                lightEdges |= got != Color.WHITE && Color.red(got) > 215
                        && Color.green(got) > 215 && Color.blue(got) > 215;
            }
        }
        assertEquals(antiAlias, lightEdges);
    }
}
