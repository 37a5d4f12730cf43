/*
 * Stand-in for jcodec's AndroidSequenceEncoder8Bit, which no served jcodec has: hands each call on
 * to jcodec-android 0.2.3's AndroidSequenceEncoder, which encodes the bitmaps as H.264 in MP4.
 */
package org.jcodec.api.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class AndroidSequenceEncoder8Bit {
    private final AndroidSequenceEncoder encoder;

    private AndroidSequenceEncoder8Bit(AndroidSequenceEncoder encoder) {
        this.encoder = encoder;
    }

    public static AndroidSequenceEncoder8Bit createSequenceEncoder8Bit(File out, int fps) throws IOException {
        return new AndroidSequenceEncoder8Bit(AndroidSequenceEncoder.createSequenceEncoder(out, fps));
    }

    public void encodeImage(Bitmap bitmap) throws IOException {
        encoder.encodeImage(bitmap);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
