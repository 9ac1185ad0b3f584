/*
 * The host's part, which Android does on a device: starts the forum server stand-in and points
 * the app's server setting at it, runs the main looper until the screen has what was asked for,
 * renders an activity to a PNG or tells whether a view shows a colour, and writes a media file
 * for the player.
 */
package stubs.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.core.settings.ModuleManager;
import app.core.settings.Settings;
import stubs.forum.ForumServerStub;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /**
     * Starts the stand-in on a free port with the seed data and points the setting at it.
     */
    public static ForumServerStub startForumServer() throws IOException {
        ForumServerStub server = new ForumServerStub(Paths.get("stubs/host/forum-seed.txt"));
        int port = server.start(0);
        Settings.of(RuntimeEnvironment.getApplication()).edit()
                .putString(ModuleManager.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/").commit();
        return server;
    }

    /**
     * Runs the main looper, letting background work finish, until the condition holds (10 s at
     * most); false when it never did.
     */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    public static void writePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Whether the view, drawn to a bitmap, has a pixel of exactly that colour.
     */
    public static boolean shows(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.stream(pixels).anyMatch(p -> p == color);
    }

    /**
     * Writes a one-second 440 Hz tone as a WAV file (PCM, 8 kHz, 16-bit mono) and returns it.
     */
    public static File writeToneWav(File file) throws IOException {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        Files.write(file.toPath(), b.array());
        return file;
    }
}
