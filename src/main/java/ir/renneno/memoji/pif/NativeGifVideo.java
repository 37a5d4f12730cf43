/*
 * JNI bindings into the pif library that open a video decoder as an int handle, read frames into a
 * bitmap and close the decoder.
 */
package ir.renneno.memoji.pif;

import android.graphics.Bitmap;

public class NativeGifVideo {
  static {
    System.loadLibrary("pif");
  }
  public static native int createDecoder(String src, int[] params);
  public static native int getVideoFrame(int pointer, Bitmap bitmap, int[] params);
  public static native void destroyDecoder(int pointer);
}
