/*
 * Exercises the Pif module and view end to end on media generated in setUp. export is checked by
 * decoding its output with NativeGifVideo, counting frames and sampling colours, and by feeding it
 * four kinds of bad input. The view test mounts a Pif element, lets frames play, and samples the
 * drawn screen. Colours are compared with a per-channel tolerance because every picture passes
 * through video encoding.
 */
package ir.renneno.memoji.pif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inputs are made here, in target/pif: a 400x600 video of 6 frames (red picture, its top right corner blue and yellow in turn, mask bright in its lowest 50 rows), 3 frames of position data, a green head. */
@RunWith(RobolectricTestRunner.class)
public class PifTest {
    private static final File DIR = new File("target/pif");
    private static final File VIDEO = new File(DIR, "video.mp4");
    private static final File DATA = new File(DIR, "data.json");
    private static final File HEAD = new File(DIR, "head.png");
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        DIR.mkdirs();
        Bitmap frame = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Rows 0 to 299 hold the 400x300 picture that data.json names. Rows 300 to 599 hold its
        // mask, black except for the white strip drawn next, which covers mask rows 250 to 299.
        canvas.drawRect(0, 0, 400, 300, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 550, 400, 600, paint);
        AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(VIDEO, 10);
        for (int i = 0; i < 6; i++) {
            paint.setColor(i % 2 == 0 ? Color.BLUE : Color.YELLOW);
            // The top-right 50x50 corner is blue on frames 0, 2 and 4 and yellow on frames 1, 3
            // and 5, so consecutive frames differ where the view test looks.
            canvas.drawRect(350, 0, 400, 50, paint);
            encoder.encodeImage(frame);
        }
        encoder.finish();
        // Three identical position frames, so export is expected to write 3 output frames even
        // though the video has 6.
        String position = "{\"r\":0,\"p\":[150,200],\"j\":[0,0],\"s\":[100,100]}";
        Files.write(DATA.toPath(), ("{\"w\":400,\"h\":300,\"f\":10,\"l\":[{\"t\":\"image\"},{\"t\":\"actor\",\"f\":["
                + position + "," + position + "," + position + "]}]}").getBytes(StandardCharsets.UTF_8));
        Bitmap head = Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888);
        head.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(HEAD)) {
            head.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The third sample lies at picture row 280, inside the mask's bright rows 250 to 299, so the
     * picture must cover the head there. The second sample, at row 150, is where the head must
     * show.
     */
    private static void assertComposition(int[] pixel) {
        assertTrue("picture", isColor(pixel[0], Color.RED));
        assertTrue("head", isColor(pixel[1], Color.GREEN));
        assertTrue("mask over the head", isColor(pixel[2], Color.RED));
    }

    /**
     * Maps three points of the 400x300 composition to bitmap pixels by scaling each and adding the
     * composition's top-left. The cast truncates, so at scale 2.5 the point (20, 20) lands 50
     * pixels right and down.
     */
    private static int[] samples(Bitmap bitmap, int left, int top, float scale) {
        return new int[]{bitmap.getPixel(left + (int) (20 * scale), top + (int) (20 * scale)),
                bitmap.getPixel(left + (int) (180 * scale), top + (int) (150 * scale)),
                bitmap.getPixel(left + (int) (180 * scale), top + (int) (280 * scale))};
    }

    /**
     * Each of red, green and blue must differ by less than 40; alpha is not compared.
     */
    private static boolean isColor(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void exportWritesOneCompositedFramePerPositionFrame() throws Exception {
        File output = new File(DIR, "out.mp4");
        host.bridge.call("Pif", "export", new JSONArray().put(VIDEO.getPath()).put(DATA.getPath()).put(HEAD.getPath()).put(output.getPath()));
        assertEquals("Pif.export resolved: " + output.getPath(), host.await("Pif.export"));

        int[] params = new int[4];
        // params[0] and params[1] receive the output's width and height.
        int decoder = NativeGifVideo.createDecoder(output.getPath(), params);
        assertEquals(400, params[0]);
        assertEquals(300, params[1]);
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        int frames = 0;
        // Counting stops at the first call that does not return 1, or whose params[3] is not above
        // the previous value, so a decoder that starts over after the last frame is counted only
        // once.
        for (int last = -1; NativeGifVideo.getVideoFrame(decoder, frame, params) == 1 && params[3] > last; last = params[3]) {
            frames++;
        }
        NativeGifVideo.destroyDecoder(decoder);
        assertEquals(3, frames);
        // frame still holds the last frame decoded, which must show the red picture and the green
        // head.
        assertTrue(isColor(frame.getPixel(20, 20), Color.RED));
        assertTrue(isColor(frame.getPixel(180, 120), Color.GREEN));
    }

    @Test
    public void exportRejectsBadInputs() throws Exception {
        File bad = new File(DIR, "bad.json");
        Files.write(bad.toPath(), "{\"w\":400,".getBytes(StandardCharsets.UTF_8));
        File noActor = new File(DIR, "no-actor.json");
        Files.write(noActor.toPath(), "{\"w\":400,\"h\":300,\"f\":10,\"l\":[{\"t\":\"image\"}]}".getBytes(StandardCharsets.UTF_8));
        // The four inputs are a missing data file, truncated JSON, data with no actor layer, and
        // the data file passed as the video. All must give the same rejection.
        String[][] inputs = {{VIDEO.getPath(), "missing.json"}, {VIDEO.getPath(), bad.getPath()},
                {VIDEO.getPath(), noActor.getPath()}, {DATA.getPath(), DATA.getPath()}};
        for (String[] input : inputs) {
            // Cleared each time, because await returns the first matching line and would otherwise
            // find the previous rejection.
            host.bridge.received.clear();
            host.bridge.call("Pif", "export", new JSONArray().put(input[0]).put(input[1]).put(HEAD.getPath()).put(new File(DIR, "x.mp4").getPath()));
            assertEquals("Pif.export rejected: export failed", host.await("Pif.export"));
        }
    }

    @Test
    public void viewPlaysTheCompositionLooping() throws Exception {
        host.step("mount Pif {\"gif\":{\"video\":\"" + VIDEO.getPath() + "\",\"positionData\":\"" + DATA.getPath() + "\"},\"head\":\"" + HEAD.getPath() + "\"}");
        // Host.pass advances in whole 16 ms frames, so 1500 ms is 93 frames, each with a real
        // sleep and a draw.
        host.pass(1500);
        Bitmap screen = host.draw();
        android.view.View view = host.activity().findViewById(2);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The composition is fitted to the view's width and centred vertically. For example, a
        // 1080x1800 view gives scale 2.7, a height of 810, and a top offset of 495.
        float scale = view.getWidth() / 400f;
        int top = location[1] + (int) ((view.getHeight() - 300 * scale) / 2);
        assertComposition(samples(screen, location[0], top, scale));

        // The frame on screen stays until the next is swapped in, while the decoder goes on to the one after it.
        int cornerX = location[0] + (int) (375 * scale);
        int cornerY = top + (int) (25 * scale);
        // The main looper's clock moves 200 ms here, so the frame shown afterwards may be a new
        // one. That is why its corner is read fresh rather than compared with the first draw.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int shown = host.draw().getPixel(cornerX, cornerY);
        // Only real time passes now while the main looper's clock stays put, so the decoder may
        // move on, but the drawn corner must keep its colour.
        Thread.sleep(300);
        assertEquals(shown, host.draw().getPixel(cornerX, cornerY));

        // Without position data the picture still plays, without the head.
        host.step("mount Pif {\"gif\":{\"video\":\"" + VIDEO.getPath() + "\",\"positionData\":\"missing.json\"},\"head\":\"" + HEAD.getPath() + "\"}");
        host.pass(500);
        int[] pixel = samples(host.draw(), location[0], top, scale);
        // The second sample, where the head would be, shows the picture's red instead of green.
        assertTrue(isColor(pixel[0], Color.RED) && isColor(pixel[1], Color.RED));
    }
}
