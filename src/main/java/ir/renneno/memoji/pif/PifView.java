/*
 * An ImageView that shows an AnimatedFileDrawable once the video, position data and head files are
 * all set. Attaching to a window starts playback and detaching drops the drawable. Any change to
 * the files drops the current drawable and builds a new one, which is started only while the view
 * is attached. The drawable gets this view as its parent, so its redraws invalidate this view.
 */
package ir.renneno.memoji.pif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class PifView extends ImageView {
    private boolean shouldPlay = false;
    private File videoFile;
    private File positionDataFile;
    private File headFile;
    private AnimatedFileDrawable drawable;

    public PifView(Context context) {
        this(context, null);
    }

    public PifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shouldPlay = true;
        loadDrawable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shouldPlay = false;
        recycleDrawable();
    }

    public void setHeadFile(File file) {
        this.headFile = file;
        propsChanged();
    }

    public void setGifFiles(File video, File positionData) {
        this.videoFile = video;
        this.positionDataFile = positionData;
        propsChanged();
    }

    private void propsChanged() {
        recycleDrawable();
        loadDrawable();
    }

    private void loadDrawable() {
        // A drawable is built only when none exists and all three files are set; with a null head
        // file, for example, the view shows nothing.
        if (drawable == null && videoFile != null && positionDataFile != null && headFile != null) {
            drawable = new AnimatedFileDrawable(videoFile, positionDataFile, headFile);
            drawable.setParentView(this);
            setImageDrawable(drawable);
        }
        if (drawable != null && shouldPlay) {
            drawable.start();
        }
    }

    /**
     * This only detaches the drawable from the view; its recycle runs from its finalize.
     */
    private void recycleDrawable() {
        if (drawable != null) {
            setImageDrawable(null);
            drawable = null;
        }
    }
}
