/*
 * Helpers shared by playback and export: draw composes one 400 by 300 frame, and loadJsonFromFile
 * reads a file as a JSON object.
 */
package ir.renneno.memoji.pif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class PifUtils {
    private static final Rect VIDEO_RECT = new Rect(0, 0, 400, 300);
    private static final Rect MASK_RECT = new Rect(0, 300, 400, 600);

    /**
     * Draws the picture half, then the head, then the mask half over the same 400 by 300 area, so
     * the mask covers the head; the head is skipped when the bitmap or the frame row is null.
     */
    static void draw(Canvas canvas, Bitmap videoBitmap, Bitmap headBitmap, PositionData.FrameData frame, Paint paint) {
        canvas.drawBitmap(videoBitmap, VIDEO_RECT, VIDEO_RECT, paint);
        if (headBitmap != null && frame != null) {
            canvas.save();
            // positionY counts up from the bottom, so 100 lands at y 200; scale values are
            // percents, so 150 draws at 1.5 times; the head's jaw point ends up at the position.
            canvas.translate(frame.positionX, 300 - frame.positionY);
            canvas.rotate(frame.rotation);
            canvas.scale(frame.scaleX / 100, frame.scaleY / 100);
            canvas.translate(-frame.jawX, -frame.jawY);
            canvas.drawBitmap(headBitmap, 0, 0, paint);
            canvas.restore();
        }
        canvas.drawBitmap(videoBitmap, MASK_RECT, VIDEO_RECT, paint);
    }

    static JSONObject loadJsonFromFile(File file) throws JSONException, IOException {
        InputStream is = new FileInputStream(file);
        int size = is.available();
        byte[] buffer = new byte[size];
        //noinspection ResultOfMethodCallIgnored
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        return new JSONObject(json);
    }
}
