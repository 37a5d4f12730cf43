/*
 * Parses a JSON animation description into its width, height and frame rate plus per-frame
 * transforms for one layer. The constructor reads the top-level numbers, then scans the layer list
 * for frames, turning each one into a FrameData of floats.
 */
package ir.renneno.memoji.pif;

import org.json.JSONArray;
import org.json.JSONObject;

class PositionData {
    final FrameData[] frames;
    final int width;
    final int fps;
    final int height;

    PositionData(JSONObject json) throws Exception {
        this.width = json.getInt("w");
        this.height = json.getInt("h");
        this.fps = json.getInt("f");
        this.frames = getFramesData(json);
    }

    /**
     * Walks the l array in order and decodes only the first layer whose t equals actor; any later
     * actor layer is ignored. Returns null when no layer matches, so frames is then null and
     * getTotalFrames throws NullPointerException.
     */
    private FrameData[] getFramesData(JSONObject json) throws Exception {
        FrameData[] frames;
        JSONArray layers = json.getJSONArray("l");
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            String layerType = layer.getString("t");
            if ("actor".equals(layerType)) {
                JSONArray jFrames = layer.getJSONArray("f");
                frames = new FrameData[jFrames.length()];

                for (int j = 0; j < frames.length; j++) {
                    frames[j] = new FrameData(jFrames.getJSONObject(j));
                }
                return frames;
            }
        }
        return null;
    }

    int getTotalFrames() {
        return frames.length;
    }

    static class FrameData {
        final float rotation;
        final float positionX;
        final float positionY;
        final float jawX;
        final float jawY;
        final float scaleX;
        final float scaleY;

        /**
         * Each frame holds a number r and three two-element arrays p, j and s, read as x at index
         * 0 and y at index 1, with doubles narrowed to float. A missing key or a shorter array
         * makes the org.json getters throw, which aborts the whole parse.
         */
        FrameData(JSONObject j) throws Exception {
            rotation = (float) j.getDouble("r");
            JSONArray pos = j.getJSONArray("p");
            positionX = (float) pos.getDouble(0);
            positionY = (float) pos.getDouble(1);
            JSONArray jaw = j.getJSONArray("j");
            jawX = (float) jaw.getDouble(0);
            jawY = (float) jaw.getDouble(1);
            JSONArray scale = j.getJSONArray("s");
            scaleX = (float) scale.getDouble(0);
            scaleY = (float) scale.getDouble(1);
        }
    }
}
