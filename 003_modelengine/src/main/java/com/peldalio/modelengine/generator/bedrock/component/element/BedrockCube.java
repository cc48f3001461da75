/*
 * Holds one cube of a Bedrock bone: origin, size, inflate, pivot, single-axis rotation and
 * per-face UV entries. Fields start at zero, so a cube whose JSON omits them reads as unrotated at
 * the origin. The index getters clamp like those on BedrockBone.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

import com.peldalio.modelengine.error.ErrorMultipleAxis;

import java.util.Map;
import java.util.TreeMap;

public class BedrockCube {
    private Float[] origin = {0F, 0F, 0F};
    private Float[] size = {0F, 0F, 0F};
    private Float inflate = 0F;

    private Float[] pivot = {0F, 0F, 0F};
    private Float[] rotation = {0F, 0F, 0F};

    /**
     * Keyed by face direction name, and getFace returns null for a face with no entry.
     */
    private Map<String, BedrockFace> uv = new TreeMap<>();

    public Float getOrigin(int index) {
        if(origin.length == 0) return null;
        index = Math.max(0, Math.min(origin.length - 1, index));
        return origin[index];
    }

    public Float getSize(int index) {
        if(size.length == 0) return null;
        index = Math.max(0, Math.min(size.length - 1, index));
        return size[index];
    }

    public Float getInflate() {
        return inflate;
    }

    public Float getPivot(int index) {
        if(pivot.length == 0) return null;
        index = Math.max(0, Math.min(pivot.length - 1, index));
        return pivot[index];
    }

    // Picks the axis with the largest absolute rotation; reports cubes rotated on more than one axis.
    public String getRotationAxis(String nodeName) {
        float x = Math.abs(rotation[0]);
        float y = Math.abs(rotation[1]);
        float z = Math.abs(rotation[2]);

        int nonZeroAxes = (x != 0 ? 1 : 0) + (y != 0 ? 1 : 0) + (z != 0 ? 1 : 0);
        if(nonZeroAxes > 1) new ErrorMultipleAxis(nodeName, x, y, z);
        // Ties favour the later axis. With rotation (0, -45, 10), y wins at 45 and the two nonzero
        // axes are flagged; all zeros yields "z".
        if(x > y) {
            if(x > z) return "x";
            else return "z";
        } else if(y > z) return "y";
        return "z";
    }

    public Float getRotation(String axis) {
        // Any axis string other than "x" or "y" reads index 2.
        int index = axis.equals("x") ?  0 : axis.equals("y") ? 1 : 2;
        if(rotation.length == 0) return null;
        index = Math.max(0, Math.min(rotation.length - 1, index));
        return rotation[index];
    }

    public BedrockFace getFace(String direction) {
        return uv.get(direction);
    }
}
