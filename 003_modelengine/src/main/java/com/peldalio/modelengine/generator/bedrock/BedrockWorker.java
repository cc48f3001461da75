/*
 * Converts a parsed Bedrock geometry model into Java resource-pack elements and a bone tree. The
 * constructor does all the work. Each bone becomes one JavaElement of cubes, with mirrored x
 * coordinates, a rotation and six textured faces, plus a Bone record keyed by its name. A bone
 * named hitbox is read for the bounding box and eye height instead. Bones are then linked into
 * parent-child trees whose roots are kept in bones, and the getters only return what the
 * constructor built.
 */
package com.peldalio.modelengine.generator.bedrock;

import com.peldalio.modelengine.error.ErrorNoHitbox;
import com.peldalio.modelengine.error.ErrorWeirdEyeHeight;
import com.peldalio.modelengine.generator.bedrock.component.BedrockModel;
import com.peldalio.modelengine.generator.bedrock.component.element.BedrockBone;
import com.peldalio.modelengine.generator.bedrock.component.element.BedrockCube;
import com.peldalio.modelengine.generator.bedrock.component.element.BedrockFace;
import com.peldalio.modelengine.generator.component.element.Bone;
import com.peldalio.modelengine.generator.component.resourcepack.JavaElement;
import com.peldalio.modelengine.generator.component.resourcepack.element.Cube;
import com.peldalio.modelengine.generator.component.resourcepack.element.Face;
import com.peldalio.modelengine.generator.component.resourcepack.element.Rotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BedrockWorker {

    /**
     * Texture size from the model; getFace uses tWidth and tHeight to scale UVs into the 16-unit Java space.
     */
    private final int tWidth;
    private final int tHeight;

    private float width = 0.0f;
    private float height = 0.0f;
    private float eyeHeight = 0.0f;
    private final List<JavaElement> parts = new ArrayList<>();
    /**
     * Holds only root bones, keyed by name with any h_ prefix removed; children hang off their
     * parents. TreeMap keeps the names sorted, and a later bone with the same name replaces an
     * earlier one.
     */
    private final Map<String, Bone> bones = new TreeMap<>();

    public BedrockWorker(BedrockModel model, String textureKey, String relativeTexturePath) {

        tWidth = model.getTextureWidth();
        tHeight = model.getTextureHeight();
        Map<String, Bone> unsortedBones = new TreeMap<>();

        boolean missingHitbox = true;
        for (int i = 0; i < model.getGeometry().getBoneCount(); i++) {
            BedrockBone boneIn = model.getGeometry().getBone(i);
            JavaElement element = new JavaElement();
            boolean h = false;
            String name = boneIn.getName();

            // The hitbox bone, matched in any letter case, is not turned into an element or a
            // Bone. Its pivot y becomes the eye height, and its first cube's x and y sizes become
            // the width and height, which stay 0 if it has no cubes.
            if (name.toLowerCase().equals("hitbox")) {
                missingHitbox = false;
                eyeHeight = boneIn.getPivot(1);
                if (eyeHeight <= 0.0f) {
                    new ErrorWeirdEyeHeight(eyeHeight);
                }

                if (boneIn.getCubeCount() > 0) {
                    width = boneIn.getCubes(0).getSize(0);
                    height = boneIn.getCubes(0).getSize(1);
                }
            } else {

                // Bones prefixed with "h_" are head bones
                if (name.toLowerCase().startsWith("h_")) {
                    // The prefix is dropped from the name used for the file, the cube names and
                    // the bone key, and is recorded as the head option instead. For example,
                    // h_Neck becomes Neck.
                    name = name.substring(2);
                    h = true;
                }
                element.setFileName(name);
                element.setTextureSize(tWidth, tHeight);
                element.addTexture(textureKey, relativeTexturePath);

                // Subtracting 8 places the bone pivot relative to the centre of the 0–16 Java
                // block space.
                float x = boneIn.getPivot(0) - 8.0f;
                float y = boneIn.getPivot(1) - 8.0f;
                float z = boneIn.getPivot(2) - 8.0f;

                for (int j = 0; j < boneIn.getCubeCount(); j++) {

                    Cube cube = new Cube();

                    cube.setName(name.toLowerCase() + "_" + j);

                    // x is mirrored around 16, and every axis grows by inflate on each side.
                    // Example: bone pivot (8, 0, 8) gives x = 0, y = −8, z = 0. A cube at origin
                    // (0, 0, 0) of size (4, 4, 4) with no inflate then gets from (12, 8, 0) and to
                    // (16, 12, 4).
                    float x1 = 16.0f - boneIn.getCubes(j).getOrigin(0) + x - boneIn.getCubes(j).getSize(0) -
                            boneIn.getCubes(j).getInflate();
                    float y1 = boneIn.getCubes(j).getOrigin(1) - y - boneIn.getCubes(j).getInflate();
                    float z1 = boneIn.getCubes(j).getOrigin(2) - z - boneIn.getCubes(j).getInflate();

                    cube.setFrom(x1, y1, z1);

                    float x2 = x1 + boneIn.getCubes(j).getSize(0) + boneIn.getCubes(j).getInflate() +
                            boneIn.getCubes(j).getInflate();

                    float y2 = y1 + boneIn.getCubes(j).getSize(1) + boneIn.getCubes(j).getInflate() +
                            boneIn.getCubes(j).getInflate();

                    float z2 = z1 + boneIn.getCubes(j).getSize(2) + boneIn.getCubes(j).getInflate() +
                            boneIn.getCubes(j).getInflate();

                    cube.setTo(x2, y2, z2);

                    Rotation rotation = new Rotation();
                    rotation.setAxis(boneIn.getCubes(j).getRotationAxis(name));

                    // The angle is used as given for the z axis and negated for the x and y axes.
                    if (rotation.getAxis().equals("z")) {
                        rotation.setAngle(boneIn.getCubes(j).getRotation(rotation.getAxis()), cube.getName(), name);
                    } else {
                        rotation.setAngle(-boneIn.getCubes(j).getRotation(rotation.getAxis()), cube.getName(), name);
                    }

                    // A cube pivot of all zeros means rotation about (8, 8, 8). Otherwise the
                    // origin is the cube pivot relative to the bone pivot plus 8, with the x
                    // difference reversed to match the mirrored x. Example: bone pivot (0, 0, 0)
                    // and cube pivot (2, 3, 4) give origin (6, 11, 12).
                    if (boneIn.getCubes(j).getPivot(0) == 0 && boneIn.getCubes(j).getPivot(1) == 0 && boneIn.getCubes(j).getPivot(2) == 0) {
                        rotation.setOrigin(8, 8, 8);
                    } else {
                        float ox = -boneIn.getCubes(j).getPivot(0) + boneIn.getPivot(0) + 8;
                        float oy = boneIn.getCubes(j).getPivot(1) + 8 - boneIn.getPivot(1);
                        float oz = boneIn.getCubes(j).getPivot(2) + 8 - boneIn.getPivot(2);
                        rotation.setOrigin(ox, oy, oz);
                    }

                    cube.setRotation(rotation);

                    cube.addFace("north", getFace("north", boneIn.getCubes(j), textureKey));
                    cube.addFace("east", getFace("east", boneIn.getCubes(j), textureKey));
                    cube.addFace("south", getFace("south", boneIn.getCubes(j), textureKey));
                    cube.addFace("west", getFace("west", boneIn.getCubes(j), textureKey));
                    cube.addFace("up", getFace("up", boneIn.getCubes(j), textureKey));
                    cube.addFace("down", getFace("down", boneIn.getCubes(j), textureKey));

                    element.addElements(cube);

                }

                // The boolean returned by normalize is stored on the Bone as its small option.
                boolean b = element.normalize(name);

                parts.add(element);

                // The Bone keeps the raw Bedrock pivot and rotation, not the values shifted by 8
                // that the cubes use.
                Bone bone = new Bone(boneIn.getParent(),
                        boneIn.getPivot(0),
                        boneIn.getPivot(1),
                        boneIn.getPivot(2),
                        boneIn.getRotation(0),
                        boneIn.getRotation(1),
                        boneIn.getRotation(2)
                );

                bone.setOption("head", h);
                bone.setOption("small", b);
                unsortedBones.put(name, bone);
            }
        }
        // Raised only when no bone is named hitbox in any letter case.
        if (missingHitbox)
            new ErrorNoHitbox().throwError();

        // After linking, only root bones get their relative offset set to zero, and
        // updateChildRelativeOffset then runs on each root.
        hierarchyBone(unsortedBones);
        for (String boneName : bones.keySet()) {
            bones.get(boneName).setRelativeOffset(0.0, 0.0, 0.0);
            bones.get(boneName).updateChildRelativeOffset();
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public List<JavaElement> getParts() {
        return parts;
    }

    public Map<String, Bone> getBones() {
        return bones;
    }

    /**
     * Attaches each bone that has a parent to that parent, and copies parentless bones into bones.
     * The parent name has h_ stripped to match the keys and must then be a key in boneMap.
     * Otherwise get returns null and addChild throws a NullPointerException, and a parent named
     * hitbox is never a key.
     */
    private void hierarchyBone(Map<String, Bone> boneMap) {
        for (String boneName : boneMap.keySet()) {
            if (boneMap.get(boneName).getParent() != null) {
                String parentName = boneMap.get(boneName).getParent();
                parentName = parentName.toLowerCase().startsWith("h_") ? parentName.substring(2) : parentName;
                boneMap.get(parentName).addChild(boneName, boneMap.get(boneName));
            } else {
                bones.put(boneName, boneMap.get(boneName));
            }
        }
    }

    /**
     * Builds one face of a cube. A side with no Bedrock face gets an all-zero UV, and every face
     * refers to the texture variable #textureKey.
     */
    private Face getFace(String direction, BedrockCube bedrockCube, String textureKey) {

        BedrockFace bedrockFace = bedrockCube.getFace(direction);
        Face face = new Face();
        if (bedrockFace == null) {
            face.setUV(0.0f, 0.0f, 0.0f, 0.0f);

        } else {

            // mw turns Bedrock pixel UVs into the 0–16 Java range. With tWidth 64, mw is 0.25, so
            // a U of 32 with UV size 8 gives U0 8 and U1 10.
            float mw = (float) 16.0 / tWidth;
            float mh = (float) 16.0 / tHeight;

            float U0 = bedrockFace.getUV(0) * mw;
            float V0 = bedrockFace.getUV(1) * mh;
            float U1 = (bedrockFace.getUV(0) + bedrockFace.getUVSize(0)) * mw;
            float V1 = (bedrockFace.getUV(1) + bedrockFace.getUVSize(1)) * mh;

            // Side faces keep the UV order. up swaps both corners, flipping the face in U and V,
            // while down swaps only V0 and V1.
            if (!direction.equals("up") && !direction.equals("down")) {
                face.setUV(U0, V0, U1, V1);
            } else {
                if (direction.equals("up")) {
                    face.setUV(U1, V1, U0, V0);
                } else {
                    face.setUV(U0, V1, U1, V0);
                }
            }
        }

        face.setTexture("#" + textureKey);
        return face;
    }
}
