/*
 * Reads Blockbench models (.bbmodel) and writes, for each one, an item model per bone that has
 * cubes, the textures embedded in the file, one item override per item model and the model's
 * blueprint as cache/<model>.model. A model with a fault that makes it unusable is reported and
 * skipped, and generate returns normally, so the generator goes on with the next file.
 *
 * A Blockbench model faces -Z and the game's model +Z, a half turn about Y: the blueprint keeps a
 * bone's offset in blocks with X negated (BlueprintBone negates Z when it reads it back), and its
 * rotation and the keyframes as the file gives them.
 */
package com.peldalio.modelengine.generator.blockbench;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.keyframes.GenericKeyframe;
import com.peldalio.modelengine.api.error.ErrorBoxUV;
import com.peldalio.modelengine.api.error.ErrorInvalidDirectory;
import com.peldalio.modelengine.api.error.ErrorInvalidNamespace;
import com.peldalio.modelengine.api.error.ErrorMissingTexture;
import com.peldalio.modelengine.api.error.ErrorMultipleAxis;
import com.peldalio.modelengine.api.error.ErrorNoHitbox;
import com.peldalio.modelengine.api.error.ErrorNoTexture;
import com.peldalio.modelengine.api.error.ErrorWeirdEyeHeight;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.generator.blueprint.AnimationTimeline;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.generator.component.MEBaseReader;
import com.peldalio.modelengine.generator.component.resourcepack.JavaElement;
import com.peldalio.modelengine.generator.component.resourcepack.element.Cube;
import com.peldalio.modelengine.generator.component.resourcepack.element.Face;
import com.peldalio.modelengine.generator.component.resourcepack.element.Rotation;
import com.peldalio.modelengine.util.Base64Image;

import org.apache.commons.io.FilenameUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MEBlockbenchReader extends MEBaseReader {

    /**
     * The face keys looked up in a cube's "faces", in the order they are added to the cube; keys
     * outside this list are ignored.
     */
    private static final String[] directions = { "north", "east", "south", "west", "up", "down" };
    /**
     * Namespaces and texture names must match this; model ids are checked against validPath, which
     * also allows dots and hyphens.
     */
    private static final Pattern validName = Pattern.compile("[0-9_a-z]+");
    private static final Pattern validPath = Pattern.compile("[0-9_a-z.-]+");

    // State of the model being generated; generate sets it up for each file.
    private ModelGenerator generator;
    private String modelId;
    private ModelBlueprint blueprint;
    private File modelFolder;
    /**
     * Texture width and height in pixels, used to scale face UVs to the 0 to 16 range of an item
     * model.
     */
    private int[] resolution;
    private String[] textureIds;
    /**
     * Cube elements of the file by uuid; a group lists its cubes by these uuids among its
     * children.
     */
    private Map<String, JsonObject> cubes;
    /**
     * Group uuid to part id, because animators are keyed by group uuid and must find the bone that
     * group became.
     */
    private Map<String, String> partIds;
    /**
     * Set when a group named hitbox is read, and checked once the whole outliner is done.
     */
    private boolean hasHitbox;

    @Override
    public void initFolder(ModelGenerator modelGenerator) {
        super.initFolder(modelGenerator);

        // Textures go under the namespace's textures/entity, matching the
        // namespace:entity/<model>/<texture> references that writeItemModel puts into each item
        // model.
        javaTextureFolder = new File(modelGenerator.getPluginFolder(), "resource pack/assets/" + modelGenerator.getNamespace() + "/textures/entity");
        // A failed mkdirs only logs a warning; the texture writes in writeTextures would then
        // fail.
        if (!javaTextureFolder.exists() && !javaTextureFolder.mkdirs())
            ModelEngineAPI.log(Level.WARNING, "Something went wrong. Textures folder cannot be generated.");
    }

    @Override
    public boolean check(File file) {
        return !file.isDirectory() && FilenameUtils.isExtension(file.getName(), "bbmodel");
    }

    @Override
    public void generate(ModelGenerator modelGenerator, File file) throws Exception {
        generator = modelGenerator;
        // Lower-cased with Locale.ENGLISH so the id does not depend on the server's locale;
        // "Dragon.bbmodel" gives "dragon".
        modelId = FilenameUtils.removeExtension(file.getName()).toLowerCase(Locale.ENGLISH);

        JsonObject json;
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }

        JsonObject meta = json.getAsJsonObject("meta");
        if (meta != null && meta.has("box_uv") && meta.get("box_uv").getAsBoolean()) {
            new ErrorBoxUV().throwError();
            return;
        }
        // Each check reports its error and returns before anything of this model is written, so
        // the generator simply moves on.
        if (!validName.matcher(generator.getNamespace()).matches()) {
            new ErrorInvalidNamespace(modelId, generator.getNamespace()).throwError();
            return;
        }
        if (!validPath.matcher(modelId).matches()) {
            new ErrorInvalidDirectory(modelId, modelId).throwError();
            return;
        }
        // A file without a textures array is treated as having none, which rejects the model.
        JsonArray textures = json.has("textures") ? json.getAsJsonArray("textures") : new JsonArray();
        if (textures.size() == 0) {
            new ErrorMissingTexture(modelId).throwError();
            return;
        }
        textureIds = new String[textures.size()];
        for (int i = 0; i < textures.size(); i++) {
            // The extension is dropped and the name lower-cased, so "Skin.PNG" becomes "skin".
            String name = FilenameUtils.removeExtension(textures.get(i).getAsJsonObject().get("name").getAsString()).toLowerCase(Locale.ENGLISH);
            if (!validName.matcher(name).matches()) {
                new ErrorInvalidDirectory(modelId, name).throwError();
                return;
            }
            textureIds[i] = name;
        }

        JsonObject res = json.getAsJsonObject("resolution");
        // Without a resolution the model counts as 16 by 16, where the UV scale in getCube is 1.
        resolution = res == null ? new int[] { 16, 16 } : new int[] { res.get("width").getAsInt(), res.get("height").getAsInt() };

        cubes = new HashMap<>();
        if (json.has("elements"))
            for (JsonElement element : json.getAsJsonArray("elements")) {
                JsonObject cube = element.getAsJsonObject();
                // Elements with no type, or of type cube, are kept; every other element type is
                // left out.
                if (!cube.has("type") || cube.get("type").getAsString().equals("cube"))
                    cubes.put(cube.get("uuid").getAsString(), cube);
            }

        blueprint = new ModelBlueprint();
        partIds = new HashMap<>();
        hasHitbox = false;
        modelFolder = new File(javaModelFolder, modelId);
        modelFolder.mkdirs();

        writeTextures(textures);

        // Top-level groups get no parent and a zero origin, so a root bone's offset is measured
        // from the model's origin.
        if (json.has("outliner"))
            for (JsonElement element : json.getAsJsonArray("outliner")) {
                // Cubes outside every group belong to no bone.
                if (element.isJsonObject())
                    readGroup(element.getAsJsonObject(), null, new float[3]);
            }
        // Unlike the checks above, this does not return: the model is still written, with the
        // blueprint's default zero bounding box and eye height.
        if (!hasHitbox)
            new ErrorNoHitbox().throwError();

        // Animations are read after the outliner because readAnimation looks up part ids that
        // readGroup put into partIds.
        if (json.has("animations"))
            for (JsonElement element : json.getAsJsonArray("animations"))
                readAnimation(element.getAsJsonObject());

        // The blueprint goes to the generator's output folder as <model>.model, which the model
        // registry reads back.
        try (FileWriter writer = new FileWriter(new File(generator.getOutput(), modelId + ".model"), StandardCharsets.UTF_8)) {
            writer.write(generator.getGson().toJson(blueprint));
        }
    }

    /**
     * Writes each embedded texture as textures/entity/<model>/<texture>.png. A texture that is not
     * embedded in the file is reported and left out.
     */
    private void writeTextures(JsonArray textures) throws Exception {
        File folder = new File(javaTextureFolder, modelId);
        folder.mkdirs();
        for (int i = 0; i < textures.size(); i++) {
            JsonElement source = textures.get(i).getAsJsonObject().get("source");
            BufferedImage image = null;
            // Only sources that start with "data:" are decoded; any other source leaves image null
            // and the texture is reported.
            if (source != null && source.getAsString().startsWith("data:"))
                image = Base64Image.toImage(source.getAsString());
            if (image == null) {
                new ErrorNoTexture(modelId).throwError();
                continue;
            }
            File png = new File(folder, textureIds[i] + ".png");
            // An existing PNG is kept unless the overwrite setting is on.
            if (ModelEngineAPI.api.getConfigManager().overwrite || !png.exists())
                ImageIO.write(image, "png", png);
        }
    }

    /**
     * Turns a group into a bone under parent (a root bone when parent is null), with its item
     * model, then reads its child groups. The hitbox group gives the model's hitbox instead.
     */
    private void readGroup(JsonObject group, BlueprintBone parent, float[] parentOrigin) throws Exception {
        String name = group.get("name").getAsString().toLowerCase(Locale.ENGLISH);
        // The group's pivot in pixels; getFloats gives zeros when the group has no origin.
        float[] origin = getFloats(group, "origin");

        // The name is already lower-cased, so "Hitbox" matches too; this group becomes no bone and
        // its children are not read.
        if (name.equals("hitbox")) {
            hasHitbox = true;
            float[] size = getFirstCubeSize(group);
            // Pixels become blocks: a first cube 16 wide and 32 high gives a hitbox 1 wide and 2
            // high; its depth is not used.
            if (size != null)
                blueprint.setBoundingBox(size[0] / 16, size[1] / 16);
            // The eye height is the pivot's Y in blocks, so a pivot at 24 pixels gives 1.5; a
            // negative value is reported but still stored.
            float eyeHeight = origin[1] / 16;
            if (eyeHeight < 0)
                new ErrorWeirdEyeHeight(eyeHeight).throwError();
            blueprint.setEyeHeight(eyeHeight);
            return;
        }

        BlueprintBone bone = new BlueprintBone();
        String partId = ModelEngineAPI.configureBone(name, bone);
        bone.setPartId(partId);
        // The offset runs from the parent's pivot to this one, in blocks with X negated: a pivot
        // at (8, 16, 0) under a root gives (-0.5, 1, 0).
        bone.setLocalOffset(-(origin[0] - parentOrigin[0]) / 16, (origin[1] - parentOrigin[1]) / 16, (origin[2] - parentOrigin[2]) / 16);
        float[] rotation = getFloats(group, "rotation");
        bone.setLocalRotation(rotation[0], rotation[1], rotation[2]);
        // Only a group with a uuid can be found by an animator.
        if (group.has("uuid"))
            partIds.put(group.get("uuid").getAsString(), partId);

        // These options are read only after configureBone has run on the bone; a sub-hitbox bone
        // gets no item model but is still added with its children.
        if (bone.getOption("sub_aabb") || bone.getOption("sub_obb")) {
            // A sub-hitbox's first cube gives its size and is not drawn.
            float[] size = getFirstCubeSize(group);
            if (size != null)
                blueprint.setSubBoundingBox(partId, size[0] / 16, size[1] / 16, size[2] / 16);
        } else {
            writeItemModel(group, bone, partId, origin);
        }

        // The bone is stored before its children are read; they are added into it afterwards.
        if (parent == null)
            blueprint.addBone(partId, bone);
        else
            parent.addChild(partId, bone);

        // Child groups get this group's pivot as their parent origin, so each offset is relative
        // to the group directly above.
        for (JsonElement child : group.getAsJsonArray("children"))
            if (child.isJsonObject())
                readGroup(child.getAsJsonObject(), bone, origin);
    }

    /**
     * Writes models/<model>/<part>.json from the group's cubes, placed relative to the group's
     * pivot, and gives the bone the custom model data of its override. A group without cubes has
     * no item model.
     */
    private void writeItemModel(JsonObject group, BlueprintBone bone, String partId, float[] origin) throws Exception {
        JavaElement element = new JavaElement();
        element.setFileName(partId);
        element.setTextureSize(resolution[0], resolution[1]);
        // Texture keys are the indices "0", "1" and so on, matching the "#index" each face names
        // in getCube.
        for (int i = 0; i < textureIds.length; i++)
            element.addTexture(String.valueOf(i), generator.getNamespace() + ":entity/" + modelId + "/" + textureIds[i]);

        for (JsonElement child : group.getAsJsonArray("children")) {
            // Nested groups and uuids of elements that are not cubes are skipped here; groups are
            // read by readGroup instead.
            if (!child.isJsonPrimitive() || !cubes.containsKey(child.getAsString()))
                continue;
            element.addElements(getCube(cubes.get(child.getAsString()), partId, origin));
        }
        // A group with no drawable cubes returns before its item id is set.
        if (element.getElements().isEmpty())
            return;

        bone.setOption("small", element.normalize(partId));

        File file = new File(modelFolder, element.getFileName() + ".json");
        // An existing file is kept unless overwrite is on, but the override below is still added,
        // so the bone gets an item id either way.
        if (ModelEngineAPI.api.getConfigManager().overwrite || !file.exists()) {
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                writer.write(generator.getGson().toJson(element));
            }
        }
        // The override points at namespace:<model>/<part>, the model written above; its custom
        // model data becomes the bone's item id.
        bone.setItemId(generator.getBaseItem().addOverride(generator.getNamespace() + ":" + modelId + "/" + element.getFileName()));
    }

    private Cube getCube(JsonObject json, String partId, float[] origin) {
        Cube cube = new Cube();
        // A cube without a name takes the part id.
        cube.setName(json.has("name") ? json.get("name").getAsString() : partId);

        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0;
        float[] from = getFloats(json, "from");
        float[] to = getFloats(json, "to");
        // Positions become relative to the group's pivot, shifted by 8 so the pivot sits at the
        // centre of the item model; inflate grows both sides. With the pivot at 0, from (-2, 0,
        // -2) to (2, 4, 2) becomes (6, 8, 6) to (10, 12, 10).
        cube.setFrom(from[0] - origin[0] + 8 - inflate, from[1] - origin[1] + 8 - inflate, from[2] - origin[2] + 8 - inflate);
        cube.setTo(to[0] - origin[0] + 8 + inflate, to[1] - origin[1] + 8 + inflate, to[2] - origin[2] + 8 + inflate);

        // A Java element turns on one axis only: the largest one is kept.
        float[] angles = getFloats(json, "rotation");
        int nonZero = (angles[0] != 0 ? 1 : 0) + (angles[1] != 0 ? 1 : 0) + (angles[2] != 0 ? 1 : 0);
        // This only reports the cube; it is still written, with just one of its angles.
        if (nonZero > 1)
            new ErrorMultipleAxis(partId, angles[0], angles[1], angles[2]).throwError();
        // A later axis wins only with a strictly larger magnitude, so (45, 0, -60) keeps Z with
        // -60 and an unrotated cube keeps X with 0.
        int axis = 0;
        for (int i = 1; i < 3; i++)
            if (Math.abs(angles[i]) > Math.abs(angles[axis]))
                axis = i;
        Rotation rotation = new Rotation();
        rotation.setAxis(new String[] { "x", "y", "z" }[axis]);
        rotation.setAngle(angles[axis], cube.getName(), partId);
        float[] pivot = getFloats(json, "origin");
        // The rotation pivot gets the same shift as the cube's corners, so it stays in the same
        // place relative to them.
        rotation.setOrigin(pivot[0] - origin[0] + 8, pivot[1] - origin[1] + 8, pivot[2] - origin[2] + 8);
        cube.setRotation(rotation);

        JsonObject faces = json.getAsJsonObject("faces");
        for (String direction : directions) {
            if (faces == null || !faces.has(direction))
                continue;
            JsonObject faceJson = faces.getAsJsonObject(direction);
            int texture = getTextureIndex(faceJson.get("texture"));
            // A face without a texture is not drawn.
            if (texture < 0)
                continue;
            float[] uv = getFloats(faceJson, "uv");
            // With a texture 32 pixels wide, u is 0.5, so a U of 16 in the file becomes 8.
            float u = 16f / resolution[0];
            float v = 16f / resolution[1];
            Face face = new Face();
            face.setUV(uv[0] * u, uv[1] * v, uv[2] * u, uv[3] * v);
            face.setTexture("#" + texture);
            // A face rotation of 0 is left unset.
            if (faceJson.has("rotation") && faceJson.get("rotation").getAsInt() != 0)
                face.setRotation(faceJson.get("rotation").getAsInt());
            cube.addFace(direction, face);
        }
        return cube;
    }

    /**
     * A face names its texture by its index in the file's textures; -1 when it has none.
     */
    private int getTextureIndex(JsonElement texture) {
        if (texture == null || !texture.isJsonPrimitive() || !texture.getAsJsonPrimitive().isNumber())
            return -1;
        // An index past the end of the textures gives -1, so that face is not drawn.
        return texture.getAsInt() < textureIds.length ? texture.getAsInt() : -1;
    }

    private void readAnimation(JsonObject json) {
        BlueprintAnimation animation = new BlueprintAnimation();
        // A missing loop setting counts as "once"; only "loop" or "true" makes the animation loop,
        // and any other value plays it without looping.
        String loop = json.has("loop") ? json.get("loop").getAsString() : "once";
        animation.setLoop(loop.equals("loop") || loop.equals("true"));
        animation.setOverride(json.has("override") && json.get("override").getAsBoolean());
        animation.setLength(json.has("length") ? json.get("length").getAsFloat() : 0f);

        if (json.has("animators"))
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animators").entrySet()) {
                // Only bone animators count, and only for groups that became bones.
                String partId = partIds.get(entry.getKey());
                JsonObject animator = entry.getValue().getAsJsonObject();
                // Animators of groups that became no bone (such as the hitbox), and animators
                // without keyframes, are skipped.
                if (partId == null || !animator.has("keyframes"))
                    continue;

                AnimationTimeline timeline = new AnimationTimeline();
                for (JsonElement element : animator.getAsJsonArray("keyframes")) {
                    JsonObject keyframe = element.getAsJsonObject();
                    // Only the first data point of a keyframe is read; any later points are
                    // ignored.
                    JsonObject point = keyframe.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    // Axes are kept as text so formulas survive; only catmullrom interpolation
                    // makes the keyframe smooth.
                    GenericKeyframe frame = new GenericKeyframe(point.get("x").getAsString(), point.get("y").getAsString(), point.get("z").getAsString(),
                            keyframe.has("interpolation") && keyframe.get("interpolation").getAsString().equals("catmullrom"));
                    double time = keyframe.get("time").getAsDouble();
                    // Keyframes on any other channel are dropped.
                    switch (keyframe.get("channel").getAsString()) {
                        case "position":
                            timeline.setPosition(time, frame);
                            break;
                        case "rotation":
                            timeline.setRotation(time, frame);
                            break;
                        default:
                            break;
                    }
                }
                // The timeline is added even when every keyframe was on a dropped channel.
                animation.addTimeline(partId, timeline);
            }

        // Keyframe times go from seconds to ticks.
        animation.normalize();
        // The file order of the animations sets their state priority; a later animation with the
        // same name replaces an earlier one but keeps the earlier one's place.
        blueprint.addAnimation(json.get("name").getAsString().toLowerCase(Locale.ENGLISH), animation);
    }

    /**
     * The size of the group's first cube, or null when it has none.
     */
    private float[] getFirstCubeSize(JsonObject group) {
        for (JsonElement child : group.getAsJsonArray("children")) {
            if (!child.isJsonPrimitive() || !cubes.containsKey(child.getAsString()))
                continue;
            JsonObject cube = cubes.get(child.getAsString());
            float[] from = getFloats(cube, "from");
            float[] to = getFloats(cube, "to");
            // The plain extent from "from" to "to" of the first cube, with its inflate not
            // counted.
            return new float[] { to[0] - from[0], to[1] - from[1], to[2] - from[2] };
        }
        return null;
    }

    /**
     * The numbers of an array member; zeros when the member is absent.
     */
    private static float[] getFloats(JsonObject json, String key) {
        if (!json.has(key))
            return new float[4];
        JsonArray array = json.getAsJsonArray(key);
        // Arrays shorter than four are padded with zeros, so a two-number UV reads as (u, v, 0,
        // 0).
        float[] values = new float[Math.max(4, array.size())];
        for (int i = 0; i < array.size(); i++)
            values[i] = array.get(i).getAsFloat();
        return values;
    }
}
