/*
 * Exposes a React Native module named Pif whose export call renders an animation to a video file
 * off the main thread. An AsyncTask decodes each video frame and, through PifUtils.draw, draws it
 * with the head image and that frame's position data onto a 400 by 300 bitmap. Each result goes to
 * a JCodec sequence encoder at the frame rate given in the JSON. onPostExecute then resolves the
 * promise with the output path or rejects it.
 */
package ir.renneno.memoji.pif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

import org.jcodec.api.android.AndroidSequenceEncoder8Bit;

public class PifModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Pif";

    public PifModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void export(final String videoPath, final String positionDataPath, final String headPath, final String outputPath, final Promise promise) {
        // AsyncTask.execute uses the serial executor, so concurrent export calls run one after
        // another.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Log.d(TAG, String.format("export: \n %s \n %s \n %s \n %s", videoPath, positionDataPath, headPath, outputPath));
                int nativePtr = 0;
                AndroidSequenceEncoder8Bit encoder = null;
                // createDecoder writes the frame width and height to indices 0 and 1, which size
                // the decode bitmap.
                int[] metaData = new int[3];
                try {
                    PositionData positionData = new PositionData(PifUtils.loadJsonFromFile(new File(positionDataPath)));
                    encoder = AndroidSequenceEncoder8Bit.createSequenceEncoder8Bit(new File(outputPath), positionData.fps);
                    // If the head cannot be decoded this is null, and frames are encoded without
                    // the head.
                    Bitmap headBitmap = BitmapFactory.decodeFile(headPath);
                    nativePtr = NativeGifVideo.createDecoder(videoPath, metaData);
                    Bitmap videoBitmap = Bitmap.createBitmap(metaData[0], metaData[1], Bitmap.Config.ARGB_8888);
                    Bitmap resultBitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
                    Canvas resultCanvas = new Canvas(resultBitmap);
                    Paint paint = new Paint();
                    // The frame count comes from the position data, so video frame i is paired
                    // with row i.
                    for (int i = 0; i < positionData.getTotalFrames(); i++) {
                        Log.d(TAG, String.format("export: frame %d", i));
                        NativeGifVideo.getVideoFrame(nativePtr, videoBitmap, metaData);
                        PositionData.FrameData frame = positionData.frames[i];
                        PifUtils.draw(resultCanvas, videoBitmap, headBitmap, frame, paint);
                        encoder.encodeImage(resultBitmap);
                    }
                    encoder.finish();
                    Log.d(TAG, "export: success");
                    return outputPath;
                } catch (final Throwable e) {
                    Log.e(TAG, "export: failure", e);
                    // finish also closes the output file, which is then dropped as incomplete.
                    if (encoder != null) {
                        try {
                            encoder.finish();
                        } catch (Throwable ignored) {
                        }
                        //noinspection ResultOfMethodCallIgnored
                        new File(outputPath).delete();
                    }
                    return null;
                } finally {
                    // Runs on success and on failure alike, after the result has been chosen.
                    NativeGifVideo.destroyDecoder(nativePtr);
                }
            }

            @Override
            protected void onPostExecute(String path) {
                // Runs on the main thread; a null path means the export failed.
                if (path != null) {
                    promise.resolve(path);
                } else {
                    promise.reject(new Throwable("export failed"));
                }
            }
        }.execute();
    }
}
