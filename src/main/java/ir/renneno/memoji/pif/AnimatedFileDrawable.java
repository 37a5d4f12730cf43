/*
 * Plays a natively decoded video with a head image placed on each frame from JSON position data. A
 * decode thread fills videoBitmap; uiRunnable then runs on the main thread and moves that bitmap
 * to nextRenderingVideoBitmap. Once the frame delay has passed, draw swaps it in, hands the bitmap
 * it stops showing back for the next decode and schedules that decode. A non-null loadFrameTask
 * marks a decode in flight, and while one runs recycle leaves destroying the decoder to
 * uiRunnable. Redraws go through the parent view's invalidate, so setParentView must be called for
 * playback to advance.
 */
package ir.renneno.memoji.pif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

class AnimatedFileDrawable extends BitmapDrawable implements Animatable {
    static private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static ScheduledThreadPoolExecutor executor;

    static {
        System.loadLibrary("pif");
        // Two decode threads are shared by all instances; because the queue is unbounded, tasks
        // are rejected only after shutdown, and the discard policy then drops them silently.
        executor = new ScheduledThreadPoolExecutor(2, new ThreadPoolExecutor.DiscardPolicy());
    }

    private final File videoFile;
    private final File jsonFile;
    private final File headFile;
    private volatile boolean isRunning;
    private volatile boolean isRecycled;
    private Bitmap renderingVideoBitmap;
    private Bitmap nextRenderingVideoBitmap;
    private Bitmap headBitmap;
    private Bitmap videoBitmap;
    private PositionData positionData;

    private long lastFrameTime;
    private int lastTimeStamp;
    /**
     * Frame delay in milliseconds; 50 is used until two decoded timestamps differ.
     */
    private int invalidateAfter = 50;
    /**
     * The decoder fills this: indices 0 and 1 give the bitmap width and height, and index 3 gives
     * the last frame's timestamp in milliseconds.
     */
    private final int[] metaData = new int[4];

    private Runnable loadFrameTask;
    private Runnable loadFrameRunnable;

    private boolean applyTransformation;
    private float scaleX = 1;
    private float scaleY = 1;
    private final Rect dstRect = new Rect();
    private View parentView = null;
    /**
     * Native decoder handle; it is 0 both before creation and after destruction, and
     * decoderCreated tells the two apart.
     */
    private volatile int nativePtr;
    private boolean decoderCreated;
    /**
     * Set by recycle while a decode is in flight, so that uiRunnable destroys the decoder after
     * that decode instead of under it.
     */
    private boolean destroyWhenDone;
    private int currentFrame;
    /**
     * The position data row of the frame on screen. It stays -1 while no position data could be
     * read.
     */
    private int renderingFrame = -1;

    AnimatedFileDrawable(File videoFile, File jsonFile, File headFile) {
        this.videoFile = videoFile;
        this.jsonFile = jsonFile;
        this.headFile = headFile;
        this.currentFrame = -1;
        loadFrameRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRecycled) {
                    // The decoder is created lazily on the decode thread; decoderCreated keeps a
                    // failed creation, which leaves the handle at 0, from being retried.
                    if (!decoderCreated && nativePtr == 0) {
                        nativePtr = NativeGifVideo.createDecoder(AnimatedFileDrawable.this.videoFile.getAbsolutePath(), metaData);
                        decoderCreated = true;
                    }
                    try {
                        if (positionData == null) {
                            loadPositionData();
                        }
                        if (headBitmap == null) {
                            try {
                                headBitmap = BitmapProvider.getInstance().acquire(headFile);
                            } catch (Throwable e) {
                                Log.e("PIF", "could not load head bitmap", e);
                            }
                        }

                        if (videoBitmap == null) {
                            try {
                                // Only the first decode creates a bitmap here; after that, draw
                                // hands back the bitmap it stops showing, so two bitmaps take
                                // turns.
                                videoBitmap = Bitmap.createBitmap(metaData[0], metaData[1], Bitmap.Config.ARGB_8888);
                            } catch (Throwable e) {
                                Log.e("PIF", "could not create background bitmap", e);
                            }
                        }

                        if (videoBitmap != null) {
                            NativeGifVideo.getVideoFrame(nativePtr, videoBitmap, metaData);
                            // With 30 rows in the position data, row 29 wraps to 0. If
                            // positionData is null or has no rows this throws, the catch logs it
                            // and currentFrame keeps its old row, which is -1 until the data
                            // loads.
                            currentFrame = (currentFrame + 1) % positionData.getTotalFrames();
                        }
                    } catch (Throwable e) {
                        Log.e("PIF", "could not get video frame", e);
                    }
                }
                // Runs even when the drawable is recycled or decoding failed, so uiRunnable can
                // still destroy a pending decoder or clear loadFrameTask.
                runOnUiThread(uiRunnable);
            }
        };
    }

    private void loadPositionData() {
        try {
            positionData = new PositionData(PifUtils.loadJsonFromFile(jsonFile));
        } catch (Exception e) {
            Log.e("PIF", "loadPositionData: failed", e);
            positionData = null;
        }
    }

    private void postToDecodeQueue(final Runnable runnable) {
        executor.execute(runnable);
    }

    void setParentView(View view) {
        parentView = view;
    }

    /**
     * Stops playback and drops the bitmaps. With no decode in flight the decoder is destroyed now;
     * otherwise destroyWhenDone leaves that to uiRunnable, so the decoder is not freed while
     * getVideoFrame is using it. The null checks keep a second call from releasing anything twice.
     */
    void recycle() {
        isRunning = false;
        isRecycled = true;
        if (loadFrameTask == null) {
            if (nativePtr != 0) {
                NativeGifVideo.destroyDecoder(nativePtr);
                nativePtr = 0;
            }
            if (nextRenderingVideoBitmap != null) {
                nextRenderingVideoBitmap = null;
            }
        } else {
            destroyWhenDone = true;
        }
        if (renderingVideoBitmap != null) {
            renderingVideoBitmap = null;
        }
        if (headBitmap != null) {
            BitmapProvider.getInstance().release(headFile);
            headBitmap = null;
        }
    }

    private static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == uiHandler.getLooper()) {
            task.run();
        } else {
            uiHandler.post(task);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!isRunning) {
            isRunning = true;
            if (renderingVideoBitmap == null) {
                scheduleNextGetFrame();
            }
            runOnUiThread(mStartTask);
        }
    }

    private void scheduleNextGetFrame() {
        // Returns early when a decode is already queued or running, when the decoder has been
        // destroyed, or when its destruction is pending.
        if (loadFrameTask != null || (nativePtr == 0 && decoderCreated) || destroyWhenDone) {
            return;
        }
        // loadFrameTask is set before posting, so draws that happen before the decode ends do not
        // queue it again.
        postToDecodeQueue(loadFrameTask = loadFrameRunnable);
    }

    @Override
    public void stop() {
        // A decode already in flight still finishes; draw then stops swapping frames and posting
        // redraws.
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getIntrinsicHeight() {
        return 300;
    }

    @Override
    public int getIntrinsicWidth() {
        return 400;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        applyTransformation = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if ((nativePtr == 0 && decoderCreated) || destroyWhenDone) {
            return;
        }
        if (isRunning) {
            if (renderingVideoBitmap != null || nextRenderingVideoBitmap != null) {
                // Math.abs keeps a clock set backwards from stalling playback. Example: with
                // invalidateAfter at 40, a ready frame is swapped in once 40 ms have passed since
                // the last swap.
                if (Math.abs(System.currentTimeMillis() - lastFrameTime) >= invalidateAfter && nextRenderingVideoBitmap != null) {
                    // The frame shown until now is handed back for the next decode to write into,
                    // so the decoder never writes into the bitmap on screen. The first decode
                    // after this makes the second bitmap.
                    videoBitmap = renderingVideoBitmap;
                    renderingFrame = currentFrame;
                    scheduleNextGetFrame();
                    renderingVideoBitmap = nextRenderingVideoBitmap;
                    nextRenderingVideoBitmap = null;
                    lastFrameTime = System.currentTimeMillis();
                }
            } else {
                scheduleNextGetFrame();
            }
        }
        if (renderingVideoBitmap != null) {
            if (applyTransformation) {
                // The video frame holds the picture on top and the mask below it
                int bitmapW = renderingVideoBitmap.getWidth();
                int bitmapH = renderingVideoBitmap.getHeight() / 2;
                dstRect.set(getBounds());
                scaleX = (float) dstRect.width() / bitmapW;
                // Example: bounds of 800 by 600 and a 400 by 600 frame give a 400 by 300 picture
                // half and a scale of 2 on both axes.
                scaleY = (float) dstRect.height() / bitmapH;
                applyTransformation = false;
            }
            canvas.translate(dstRect.left, dstRect.top);
            canvas.scale(scaleX, scaleY);
            // renderingFrame picks the position data row that belongs to the frame on screen.
            // Without one the head is left out.
            PifUtils.draw(canvas, renderingVideoBitmap, headBitmap, renderingFrame < 0 ? null : positionData.frames[renderingFrame], getPaint());
            if (isRunning) {
                // While running, each draw posts the next redraw one frame delay later, which
                // keeps the loop going.
                uiHandler.postDelayed(mInvalidateTask, invalidateAfter);
            }
        }
    }

    private Runnable uiRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyWhenDone && nativePtr != 0) {
                NativeGifVideo.destroyDecoder(nativePtr);
                nativePtr = 0;
            }
            // Also reached when createDecoder returned 0; loadFrameTask then stays set, so no
            // further decode is posted.
            if (nativePtr == 0) {
                if (videoBitmap != null) {
                    videoBitmap = null;
                }
                // A decode still running when recycle came may have acquired the head after
                // recycle released it.
                if (headBitmap != null) {
                    BitmapProvider.getInstance().release(headFile);
                    headBitmap = null;
                }
                return;
            }
            loadFrameTask = null;
            nextRenderingVideoBitmap = videoBitmap;
            // A lower stamp means the video started over, so the difference is taken from 0.
            // Example: stamps of 40 then 80 set the delay to 40; a later stamp of 0 resets
            // lastTimeStamp, gives a difference of 0, and the 40 ms delay is kept.
            if (metaData[3] < lastTimeStamp) {
                lastTimeStamp = 0;
            }
            if (metaData[3] - lastTimeStamp != 0) {
                invalidateAfter = metaData[3] - lastTimeStamp;
            }
            lastTimeStamp = metaData[3];
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    };

    private final Runnable mInvalidateTask = new Runnable() {
        @Override
        public void run() {
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    };

    private final Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    };
}
