/*
 * One Java item model, written by Gson as assets/<namespace>/models/<model>/<fileName>.json. The
 * cubes come in with the bone's pivot at (8, 8, 8); normalize fits them into the -16 to 32 space a
 * Java model allows and sets the "head" display that puts them back at their size and place on an
 * armor stand's head.
 */
package com.peldalio.modelengine.generator.component.resourcepack;

import com.google.gson.annotations.SerializedName;
import com.peldalio.modelengine.api.error.ErrorBoneOutOfBound;
import com.peldalio.modelengine.api.error.ErrorTranslationExceed;
import com.peldalio.modelengine.generator.component.resourcepack.element.Cube;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaElement {

    /**
     * An armor stand draws its head item at 0.625 of its size, 0.25 blocks above the head pivot.
     * The head display scale 1.6 and y translation -6.4 undo both, so model point (8, 8, 8) sits
     * on the head pivot at full size.
     */
    private static final double headScale = 1.6;
    private static final double headTranslationY = -6.4;
    private static final float halfSpace = 24;
    private static final float maxSize = 112;
    private static final float maxTranslation = 80;

    private transient String fileName;
    @SerializedName("texture_size")
    private int[] textureSize;
    private final Map<String, String> textures = new LinkedHashMap<>();
    private final List<Cube> elements = new ArrayList<>();
    private final Map<String, Display> display = new LinkedHashMap<>();

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setTextureSize(int width, int height) {
        textureSize = new int[] { width, height };
    }

    public void addTexture(String key, String path) {
        textures.put(key, path);
    }

    public void addElements(Cube cube) {
        elements.add(cube);
    }

    public List<Cube> getElements() {
        return elements;
    }

    /**
     * Centres the cubes in the model space and shrinks them when they are wider than it (48), then
     * sets the head display: its scale grows by what the cubes shrank, and its translation moves
     * the pivot back to the head pivot. A part wider than 112 on some axis, or whose pivot would
     * need a translation beyond ±80, is reported. Returns whether the part needs a small armor
     * stand, which this layout never does.
     */
    public boolean normalize(String name) {
        if (elements.isEmpty())
            return false;

        float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
        float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (Cube cube : elements) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], Math.min(cube.getFrom()[i], cube.getTo()[i]));
                max[i] = Math.max(max[i], Math.max(cube.getFrom()[i], cube.getTo()[i]));
            }
        }

        float[] centre = new float[3];
        float size = 0;
        for (int i = 0; i < 3; i++) {
            centre[i] = (min[i] + max[i]) / 2;
            size = Math.max(size, max[i] - min[i]);
        }
        if (size > maxSize)
            new ErrorBoneOutOfBound(name).throwError();

        float ratio = size > halfSpace * 2 ? halfSpace * 2 / size : 1;
        for (Cube cube : elements) {
            fit(cube.getFrom(), centre, ratio);
            fit(cube.getTo(), centre, ratio);
            if (cube.getRotation() != null)
                fit(cube.getRotation().getOrigin(), centre, ratio);
        }

        // Minecraft caps a display scale at 4.
        double scale = Math.min(4, headScale / ratio);
        // The pivot was at 8 and now lies at 8 + (8 - centre) * ratio; the translation moves it
        // back onto the head pivot.
        double shift = scale * ratio;
        float tx = (float) (shift * (centre[0] - 8));
        float ty = (float) (shift * (centre[1] - 8) + headTranslationY);
        float tz = (float) (shift * (centre[2] - 8));
        if (Math.abs(tx) > maxTranslation || Math.abs(ty) > maxTranslation || Math.abs(tz) > maxTranslation)
            new ErrorTranslationExceed(name, tx, ty, tz).throwError();

        display.put("head", new Display(new float[] { tx, ty, tz }, new float[] { (float) scale, (float) scale, (float) scale }));
        return false;
    }

    private static void fit(float[] point, float[] centre, float ratio) {
        for (int i = 0; i < 3; i++)
            point[i] = 8 + (point[i] - centre[i]) * ratio;
    }

    private static class Display {
        private final float[] rotation = { 0, 0, 0 };
        private final float[] translation;
        private final float[] scale;

        private Display(float[] translation, float[] scale) {
            this.translation = translation;
            this.scale = scale;
        }
    }
}
