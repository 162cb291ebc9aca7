/*
 * Renders the face once at the current time and writes its interactive and ambient frames as PNG
 * files, for looking at rather than asserting. The engine gets the same calls in the same order as
 * in the tests: create, surface change, properties, showing, then ambient.
 */
package com.galvanex.tornadowatch;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import watch.BitmapScreen;

/**
 * Plays the watch's part for the face: binds the service, gives it a 320x320 screen, shows it
 * at the time of the run and saves the interactive and ambient frames under target/.
 * Run: mvn -B test -Dtest=WatchFaceExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceExample {

    @Test
    public void showFace() throws IOException {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        CanvasWatchFaceService service =
                Robolectric.buildService(AnalogWatchFaceService.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        BitmapScreen screen = new BitmapScreen(320, 320);

        engine.onCreate(screen);
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 320, 320);
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // Low-bit ambient, so the saved ambient frame shows its text without anti-aliasing.
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        // Two seconds lets the 1.5 s sweep finish before the first save.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(screen, "face-interactive.png");

        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        save(screen, "face-ambient.png");
    }

    private static void save(BitmapScreen screen, String name) throws IOException {
        File file = new File("target", name);
        // FileOutputStream throws if the target folder is missing; a Maven build creates it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and the quality value 100 is ignored for it.
            screen.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + " shows "
                + new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis())));
    }
}
