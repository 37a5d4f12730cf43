/*
 * Registers PifView as the native view Pif and maps its gif and head props onto the view's file
 * setters.
 */
package ir.renneno.memoji.pif;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;

public class PifViewManager extends SimpleViewManager<PifView> {

    public PifViewManager() {
    }

    @Override
    public String getName() {
        return "Pif";
    }

    @Override
    protected PifView createViewInstance(ThemedReactContext reactContext) {
        return new PifView(reactContext);
    }

    @ReactProp(name = "gif")
    public void setVideo(PifView pifView, ReadableMap gif) {
        // A null map or a null path leaves the view's current files in place.
        if (gif != null) {
            String videoPath = gif.getString("video");
            String positionDataPath = gif.getString("positionData");
            if (videoPath != null && positionDataPath != null) {
                pifView.setGifFiles(new File(videoPath), new File(positionDataPath));
            }
        }
    }

    @ReactProp(name = "head")
    public void setHead(PifView pifView, String headPath) {
        // A null path clears the head, which drops the current drawable and builds no new one
        // until a head is set again.
        File headFile = headPath == null ? null : new File(headPath);
        pifView.setHeadFile(headFile);
    }
}
