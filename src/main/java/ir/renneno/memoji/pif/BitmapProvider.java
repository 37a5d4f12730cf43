/*
 * Shares decoded head images between drawables and counts references per file. acquire decodes a
 * file on first use and returns the same bitmap to later callers, and release drops the entry once
 * every acquire has been matched. Both methods are synchronized on the lazily created singleton,
 * because decode threads acquire while the main thread releases.
 */
package ir.renneno.memoji.pif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class BitmapProvider {
    private static volatile BitmapProvider instance = null;
    private Map<File, BitmapHolder> cache = new HashMap<>();

    static BitmapProvider getInstance() {
        if (instance == null) {
            synchronized (BitmapProvider.class) {
                if (instance == null) {
                    instance = new BitmapProvider();
                }
            }
        }
        return instance;
    }

    synchronized Bitmap acquire(File file) {
        BitmapHolder bitmapHolder = cache.get(file);
        if (bitmapHolder == null) {
            bitmapHolder = new BitmapHolder(file);
            cache.put(file, bitmapHolder);
        }
        bitmapHolder.count++;
        return bitmapHolder.bitmap;
    }

    synchronized void release(File file) {
        BitmapHolder bitmapHolder = cache.get(file);
        // A release without a matching acquire finds no entry and throws NullPointerException.
        bitmapHolder.count--;
        if (bitmapHolder.count == 0) {
            bitmapHolder.release();
            cache.remove(file);
        }
    }

    private static class BitmapHolder {
        Bitmap bitmap;
        int count;

        BitmapHolder(File file) {
            // With inScaled false the image keeps its own pixel size; a file that cannot be
            // decoded is cached as a null bitmap and still counted.
            this.bitmap = BitmapFactory.decodeFile(file.getPath(), getOptions());
        }

        private static BitmapFactory.Options getOptions() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return options;
        }

        void release() {
            if (bitmap != null) {
                bitmap = null;
            }
        }
    }
}
