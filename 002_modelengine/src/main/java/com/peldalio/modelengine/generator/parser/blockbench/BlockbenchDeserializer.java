/*
 * Turns a Blockbench project JSON into a BlockbenchPackage that carries a ModelBlueprint, a
 * texture list and per-bone item models. deserialize first derives UV scale factors from the
 * resolution, then runs the readers in a fixed order: cubes and mcmeta data are cached by UUID
 * before textures and the outliner look them up. readBone walks the outliner tree recursively and
 * records each bone's UUID against its final name, and readAnimations uses that map to attach
 * keyframe timelines. The two caches are cleared at the end of each call.
 */
package com.peldalio.modelengine.generator.parser.blockbench;

import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.peldalio.modelengine.api.animation.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.animation.blueprint.LoopMode;
import com.peldalio.modelengine.api.animation.keyframe.KeyframeType;
import com.peldalio.modelengine.api.animation.keyframe.ParticleKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.ScriptKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.SoundKeyframe;
import com.peldalio.modelengine.api.animation.timeline.Timeline;
import com.peldalio.modelengine.api.error.ErrorBadTexture;
import com.peldalio.modelengine.api.error.IError;
import com.peldalio.modelengine.api.error.WarnBadNamespace;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.utils.TFile;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.generator.java.JavaItemModel;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchElement;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchFace;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchTexture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class BlockbenchDeserializer implements JsonDeserializer<BlockbenchPackage> {

    /**
     * Face keys read from each cube, in this order; a face missing from the cube's "faces" object
     * is simply not added.
     */
    private static final String[] faceDirections = {"north", "east", "south", "west", "up", "down"};

    /**
     * Texture UUID to the raw JSON text of that texture's mcmeta object; filled by readMCMetas and
     * read by readTextures.
     */
    private final Map<String, String> mcmetas = Maps.newConcurrentMap();
    /**
     * Cube UUID to parsed cube, filled by readElements and looked up by readBone, buildHitbox and
     * getCubeCenter when outliner children name a cube.
     */
    private final Map<String, BlockbenchElement> elementsCache = Maps.newConcurrentMap();
    /**
     * Factor from texture pixels to the 16-unit UV space, e.g. width 64 gives 0.25, so u = 32
     * becomes 8.
     */
    private double uvWidthRatio;
    private double uvHeightRatio;

    @Override
    public BlockbenchPackage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BlockbenchPackage bbp = new BlockbenchPackage(new ModelBlueprint());

        JsonObject jsonObject = json.getAsJsonObject();

        JsonObject resolution = jsonObject.getAsJsonObject("resolution");
        // Set before readElements runs, because every face UV is scaled by these values; height 32
        // gives 0.5.
        uvWidthRatio = 16.0 / resolution.get("width").getAsDouble();
        uvHeightRatio = 16.0 / resolution.get("height").getAsDouble();

        // Box UV only logs an error; parsing continues with the per-face UVs.
        boolean isBoxUV = jsonObject.getAsJsonObject("meta").get("box_uv").getAsBoolean();
        if (isBoxUV)
            IError.BOX_UV.log();

        // Order matters: elements and mcmetas must be cached before textures and the outliner read
        // them, and the outliner must fill the final bone names before animations resolve bone
        // UUIDs.
        readElements(jsonObject);
        readMCMetas(jsonObject);
        readTextures(jsonObject, bbp);
        readOutliner(jsonObject, bbp);
        readAnimationPlaceholder(jsonObject, bbp);
        readAnimations(jsonObject, bbp);

        bbp.cleanUpElements();

        // Cleared so the next document parsed by this instance starts with empty caches.
        mcmetas.clear();
        elementsCache.clear();

        // Only a bone named "hitbox" whose first child is a cube sets the main hitbox; otherwise a
        // missing-hitbox error is logged instead of a bad-eye-height check.
        if (bbp.getBlueprint().getMainHitbox() == null)
            IError.NO_HITBOX.log();
        else if (bbp.getBlueprint().getMainHitbox().getEyeHeight() <= 0)
            IError.BAD_EYE_HEIGHT.log();

        return bbp;
    }

    /**
     * Reads only cube elements; an element with no "type" field is treated as a cube.
     */
    private void readElements(JsonObject jsonObject) {
        if (!jsonObject.has("elements"))
            return;

        JsonArray elements = jsonObject.getAsJsonArray("elements");
        for (JsonElement e : elements) {
            JsonObject obj = e.getAsJsonObject();

            String type = null;
            if (obj.has("type"))
                type = obj.get("type").getAsString();
            if (type != null && !type.equals("cube"))
                continue;

            String uuid = obj.get("uuid").getAsString();
            String name = obj.get("name").getAsString();
            JsonArray fromArray = obj.get("from").getAsJsonArray();
            JsonArray toArray = obj.get("to").getAsJsonArray();
            JsonArray originArray = obj.get("origin").getAsJsonArray();
            // Inflate defaults to 0 when absent.
            double inflate = obj.has("inflate") ? obj.get("inflate").getAsDouble() : 0;

            Vector from = new Vector(
                    fromArray.get(0).getAsDouble(),
                    fromArray.get(1).getAsDouble(),
                    fromArray.get(2).getAsDouble()
            );
            Vector to = new Vector(
                    toArray.get(0).getAsDouble(),
                    toArray.get(1).getAsDouble(),
                    toArray.get(2).getAsDouble()
            );
            Vector origin = new Vector(
                    originArray.get(0).getAsDouble(),
                    originArray.get(1).getAsDouble(),
                    originArray.get(2).getAsDouble()
            );

            // Unlike bone rotations in readBone, cube rotation angles are passed through without
            // sign changes.
            EulerAngle rotation = EulerAngle.ZERO;
            if (obj.has("rotation")) {
                JsonArray rotationArray = obj.get("rotation").getAsJsonArray();
                rotation = TMath.makeAngle(
                        rotationArray.get(0).getAsDouble(),
                        rotationArray.get(1).getAsDouble(),
                        rotationArray.get(2).getAsDouble()
                );

            }
            BlockbenchElement element = new BlockbenchElement();
            element.setName(name);
            element.setFrom(from);
            element.setTo(to);
            element.setRotation(rotation);
            element.setOrigin(origin);
            element.setInflate(inflate);

            JsonObject faces = obj.getAsJsonObject("faces");
            for (String dir : faceDirections) {
                if (!faces.has(dir))
                    continue;
                JsonObject faceObject = faces.getAsJsonObject(dir);

                JsonArray uv = faceObject.get("uv").getAsJsonArray();
                // Rotation and texture index fall back to 0 when the field is absent or JSON null.
                int uvRot = getUV(faceObject, "rotation");
                int texture = getUV(faceObject, "texture");

                // UVs are rescaled to 16 units, e.g. resolution 64x32 and uv [0, 0, 16, 8] give
                // [0, 0, 4, 4].
                BlockbenchFace face = new BlockbenchFace(
                        uv.get(0).getAsDouble() * uvWidthRatio,
                        uv.get(1).getAsDouble() * uvHeightRatio,
                        uv.get(2).getAsDouble() * uvWidthRatio,
                        uv.get(3).getAsDouble() * uvHeightRatio,
                        uvRot,
                        texture
                );
                element.getFaces().put(dir, face);
            }

            // Keyed by UUID, so a repeated UUID replaces the earlier cube.
            elementsCache.put(uuid, element);
        }
    }

    /**
     * Reads an optional integer face field, giving 0 for a missing or null value.
     */
    private int getUV(JsonObject jsonObject, String field) {
        if (!jsonObject.has(field))
            return 0;
        JsonElement f = jsonObject.get(field);
        if (f.isJsonNull())
            return 0;
        return f.getAsInt();
    }

    /**
     * Each texture name loses its extension and is lowercased; a name with characters outside a-z,
     * 0-9, underscore or dot is logged but still used.
     */
    private void readTextures(JsonObject jsonObject, BlockbenchPackage bbp) {
        if (!jsonObject.has("textures"))
            return;

        JsonArray textures = jsonObject.getAsJsonArray("textures");
        for (JsonElement t : textures) {
            JsonObject obj = t.getAsJsonObject();

            String name = TFile.removeExtension(obj.get("name").getAsString()).toLowerCase(Locale.ENGLISH);
            if (name.matches(".*[^a-z0-9_.].*"))
                new ErrorBadTexture(name).log();

            String folder = obj.get("folder").getAsString().toLowerCase(Locale.ENGLISH);
            String namespace = obj.get("namespace").getAsString().toLowerCase(Locale.ENGLISH);
            String uuid = obj.get("uuid").getAsString();
            String source = obj.get("source").getAsString();

            // An empty or invalid namespace is replaced by the configured namespace with folder
            // "entity"; only the invalid case logs a warning.
            if (namespace.isEmpty()) {
                namespace = ConfigProperty.NAMESPACE.getString();
                folder = "entity";
            } else if (namespace.matches(".*[^a-z0-9_.].*")) {
                new WarnBadNamespace(namespace).log();
                namespace = ConfigProperty.NAMESPACE.getString();
                folder = "entity";
            }

            BlockbenchTexture texture = new BlockbenchTexture(name, folder, namespace, source);
            // Gets null when the texture has no mcmeta entry, and depends on readMCMetas having
            // run first.
            texture.setMcmeta(mcmetas.get(uuid));
            bbp.getTexturesCache().add(texture);
        }
    }

    /**
     * Only the object form of "mcmetas" is read; each value is kept as its JSON text via toString.
     */
    private void readMCMetas(JsonObject jsonObject) {
        if (!jsonObject.has("mcmetas"))
            return;

        JsonElement meta = jsonObject.get("mcmetas");

        if (meta.isJsonObject()) {
            JsonObject object = meta.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String uuid = entry.getKey();
                String data = entry.getValue().toString();
                mcmetas.put(uuid, data);
            }
        }
    }

    /**
     * Only top-level groups are read here; loose cube UUIDs at the root are skipped. Nested bones
     * are registered in the final names map inside readBone, but only top-level bones go into the
     * bones map.
     */
    private void readOutliner(JsonObject jsonObject, BlockbenchPackage bbp) {
        if (!jsonObject.has("outliner"))
            return;

        JsonArray outlines = jsonObject.getAsJsonArray("outliner");
        for (JsonElement o : outlines) {
            if (!o.isJsonObject())
                continue;

            JsonObject outline = o.getAsJsonObject();
            BlueprintBone bone = readBone(outline, bbp);
            // A null bone means the group became the main hitbox, so nothing is registered for it.
            if (bone == null)
                continue;

            bbp.getBlueprint().getBones().put(bone.getName(), bone);
            bbp.getBlueprint().getFinalBoneNames().put(bone.getUuid(), bone.getName());
        }
    }

    /**
     * Builds one bone from an outliner group and recurses into its child groups, returning null
     * when the group only defines the main hitbox.
     */
    @Nullable
    private BlueprintBone readBone(JsonObject outline, BlockbenchPackage bbp) {
        String name = outline.get("name").getAsString().toLowerCase(Locale.ENGLISH);
        JsonArray originArray = outline.get("origin").getAsJsonArray();
        Vector itemOrigin = new Vector(
                originArray.get(0).getAsDouble(),
                originArray.get(1).getAsDouble(),
                originArray.get(2).getAsDouble()
        );
        // Converts to block units with X and Z flipped, e.g. origin [8, 24, -4] becomes (-0.5,
        // 1.5, 0.25).
        Vector origin = new Vector(
                -itemOrigin.getX(),
                itemOrigin.getY(),
                -itemOrigin.getZ()
        ).multiply(0.0625);
        EulerAngle rotation = EulerAngle.ZERO;
        UUID uuid = UUID.fromString(outline.get("uuid").getAsString());

        if (outline.has("rotation")) {
            JsonArray rotationArray = outline.get("rotation").getAsJsonArray();
            // Bone rotations flip the sign of X and Y and keep Z.
            rotation = TMath.makeAngle(
                    -rotationArray.get(0).getAsDouble(),
                    -rotationArray.get(1).getAsDouble(),
                    rotationArray.get(2).getAsDouble()
            );
        }

        // The main hitbox takes its size from the first child cube and its eye height from the
        // group's Y origin in blocks; if the first child is a group, the bone is built as a normal
        // bone instead.
        if (name.equalsIgnoreCase("hitbox")) {
            JsonArray children = outline.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement c = children.get(0);
                if (!c.isJsonObject()) {
                    String cube = c.getAsString();
                    bbp.getBlueprint().setMainHitbox(buildHitbox(cube, origin.getY()));
                    return null;
                }
            }
        }

        BlueprintBone bone = new BlueprintBone();
        bone.setName(name);
        bone.setItemOrigin(itemOrigin);
        bone.setGlobalOrigin(origin);
        bone.setLocalOrigin(origin);
        bone.setLocalRotation(rotation);
        bone.setUuid(uuid);

        // The h_ and g_ checks run in order, so "h_g_arm" sets the head option, then the ghost
        // option, and ends named "arm".
        if (name.startsWith("h_")) {
            name = name.substring(2);
            bone.setOption("head");
            bone.setName(name);
        }
        if (name.startsWith("g_")) {
            name = name.substring(2);
            bone.setOption("ghost");
            bone.setName(name);
        }
        // A mount bone returns before its children are read, so cubes and groups under it are not
        // parsed.
        if (name.equalsIgnoreCase("mount")) {
            bone.setOption("mount");
            return bone;
        }
        // The sub hitbox is keyed by the name with its "b_" prefix still on, and the bone's global
        // origin moves to the cube's centre; the method returns before children are read. A group
        // as first child falls through to normal handling.
        if (name.startsWith("b_")) {
            JsonArray children = outline.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement c = children.get(0);
                if (!c.isJsonObject()) {
                    String cube = c.getAsString();
                    bbp.getBlueprint().getSubHitboxes().put(name, buildHitbox(cube, origin.getY()));
                    bone.setGlobalOrigin(getCubeCenter(cube));
                    bone.setOption("sub_aabb");
                    return bone;
                }
            }
        }
        // Same handling as "b_" but marks the bone as an oriented box.
        if (name.startsWith("ob_")) {
            JsonArray children = outline.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement c = children.get(0);
                if (!c.isJsonObject()) {
                    String cube = c.getAsString();
                    bbp.getBlueprint().getSubHitboxes().put(name, buildHitbox(cube, origin.getY()));
                    bone.setGlobalOrigin(getCubeCenter(cube));
                    bone.setOption("sub_obb");
                    return bone;
                }
            }
        }

        // Strip leading option prefixes one by one; stop at the first part that is not a known prefix
        for (String tag : name.split("_")) {
            // Each substring cut is the tag length plus the underscore, e.g. "p_ir_seat" drops
            // "p_" with the seat option, then "ir_" with item main_hand, then stops at "seat". A
            // break inside a case only leaves the switch; the break after it ends the loop. "seg"
            // is stripped without checking isHasModel.
            switch (tag) {
                case "p":
                    if (!bone.isHasModel()) {
                        name = name.substring(2);
                        bone.setOption("seat");
                    }
                    else
                        break;
                    continue;

                case "ih":
                    if (!bone.isHasModel()) {
                        name = name.substring(3);
                        bone.setString("item", "head");
                    } else
                        break;
                    continue;

                case "il":
                    if (!bone.isHasModel()) {
                        name = name.substring(3);
                        bone.setString("item", "off_hand");
                    } else
                        break;
                    continue;

                case "ir":
                    if (!bone.isHasModel()) {
                        name = name.substring(3);
                        bone.setString("item", "main_hand");
                    } else
                        break;
                    continue;

                case "l":
                    if (!bone.isHasModel()) {
                        name = name.substring(2);
                        bone.setOption("leash");
                    } else
                        break;
                    continue;

                case "tag":
                    if (!bone.isHasModel()) {
                        name = name.substring(4);
                        bone.setOption("tag");
                    } else
                        break;
                    continue;

                case "seg":
                    name = name.substring(4);
                    bone.setOption("segment");
                    continue;
            }
            break;
        }
        // Stored after prefix stripping, so timelines and item models use the stripped name.
        bone.setName(name);

        // Child groups recurse and get a local origin relative to this bone, e.g. child global (0,
        // 1.5, 0) under parent (0, 1, 0) gives (0, 0.5, 0). Cube UUIDs add that cube to an item
        // model created on the first cube and cached by bone name.
        JsonArray children = outline.get("children").getAsJsonArray();
        for (JsonElement c : children) {
            if (c.isJsonObject()) {
                BlueprintBone child = readBone(c.getAsJsonObject(), bbp);
                if (child != null) {
                    bbp.getBlueprint().getFinalBoneNames().put(child.getUuid(), child.getName());
                    child.setLocalOrigin(child.getGlobalOrigin().clone().subtract(bone.getGlobalOrigin()));
                    bone.getChildren().add(child);
                }
            } else {
                String child = c.getAsString();
                // The model cache is keyed by final bone name, so two bones that end with the same
                // name add their cubes to one model.
                JavaItemModel itemModel = (JavaItemModel) bbp.getModelCache().get(name);
                if (itemModel == null) {
                    itemModel = new JavaItemModel(name, bbp.getTexturesCache(), bone);
                    bone.setHasModel(true);
                    bbp.getModelCache().put(name, itemModel);
                }

                BlockbenchElement element = elementsCache.get(child);
                // Cubes missing from the cache, such as elements skipped as non-cubes, are
                // ignored.
                if (element != null)
                    itemModel.addElement(element);
            }
        }

        return bone;
    }

    /**
     * Each line is "key=value", split at the first '=', so "speed=2=3" maps speed to "2=3" and a
     * line without '=' maps to an empty string.
     */
    private void readAnimationPlaceholder(JsonObject jsonObject, BlockbenchPackage bbp) {
        if (!jsonObject.has("animation_variable_placeholders"))
            return;

        String[] placeholders = jsonObject.get("animation_variable_placeholders").getAsString().split("\n");
        for (String placeholder : placeholders) {
            String[] entry = placeholder.split("=", 2);
            bbp.getBlueprint().getAnimationsPlaceholders().put(entry[0], entry.length == 2 ? entry[1] : "");
        }
    }

    /**
     * Loop mode, override and length are optional and only set when present; the animation is
     * stored by its lowercased name, so a repeated name replaces the earlier one.
     */
    private void readAnimations(JsonObject jsonObject, BlockbenchPackage bbp) {
        if (!jsonObject.has("animations"))
            return;

        JsonArray animations = jsonObject.getAsJsonArray("animations");
        for (JsonElement a : animations) {
            JsonObject obj = a.getAsJsonObject();

            String name = obj.get("name").getAsString().toLowerCase(Locale.ENGLISH);
            BlueprintAnimation animation = new BlueprintAnimation(name);

            if (obj.has("loop"))
                animation.setLoopMode(LoopMode.get(obj.get("loop").getAsString()));
            if (obj.has("override"))
                animation.setOverride(obj.get("override").getAsBoolean());
            if (obj.has("length"))
                animation.setLength(obj.get("length").getAsFloat());

            if (obj.has("animators")) {
                JsonObject animators = obj.get("animators").getAsJsonObject();

                for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
                    String key = entry.getKey();
                    JsonObject bone = entry.getValue().getAsJsonObject();

                    // The "effects" animator feeds one timeline for particle, sound and script
                    // keyframes; every other key must parse as a UUID.
                    if ("effects".equals(key)) {
                        Timeline timeline = animation.getOrCreateTimeline("effects");
                        configureEffectsTimeline(timeline, bone.get("keyframes"));
                        continue;
                    }

                    UUID uuid = UUID.fromString(key);
                    String type = bone.has("type") ? bone.get("type").getAsString() : null;
                    // Animators with no type are treated as bones; other types are skipped.
                    if (type != null && !"bone".equals(type))
                        continue;

                    // Bones never registered, such as the hitbox group, have no final name and
                    // their keyframes are dropped; the timeline is named after the final bone
                    // name.
                    String boneName = bbp.getBlueprint().getFinalBoneNames().get(uuid);
                    if (boneName == null)
                        continue;

                    Timeline timeline = animation.getOrCreateTimeline(boneName);
                    configureTimeline(timeline, bone.get("keyframes"), bbp);
                }
            }

            bbp.getBlueprint().getAnimations().put(name, animation);
        }
    }

    /**
     * Reads rotation and position keyframes; keyframes missing channel, data_points or time are
     * skipped, and any other channel is ignored.
     */
    private void configureTimeline(Timeline timeline, JsonElement element, BlockbenchPackage bbp) {
        JsonArray keyframes = element.getAsJsonArray();
        for (JsonElement ele : keyframes) {
            JsonObject key = ele.getAsJsonObject();

            if (!key.has("channel") || !key.has("data_points") || !key.has("time"))
                continue;

            String channel = key.get("channel").getAsString();
            // Only the first data point of each keyframe is used.
            JsonObject data = key.get("data_points").getAsJsonArray().get(0).getAsJsonObject();
            // Each axis string is first swapped for its placeholder value, then parsed with 0.0 as
            // fallback, e.g. "speed" with placeholder speed=2 gives 2.0.
            double[] values = {TMath.tryParse(getPlaceholderValue(data.get("x").getAsString(), bbp), 0.0), TMath.tryParse(getPlaceholderValue(data.get("y").getAsString(), bbp), 0.0), TMath.tryParse(getPlaceholderValue(data.get("z").getAsString(), bbp), 0.0)};
            double time = key.get("time").getAsDouble();
            KeyframeType type = getType(key.get("interpolation").getAsString());
            switch (channel) {
                case "rotation" -> timeline.addRotationFrame(time, TMath.makeAngle(values[0], values[1], values[2]), type);
                // Positions flip Z and scale to blocks, e.g. (16, 8, 4) becomes (1, 0.5, -0.25);
                // rotations are used without sign changes.
                case "position" -> timeline.addPositionFrame(time, new Vector(values[0], values[1], -values[2]).multiply(0.0625), type);
            }
        }
    }

    /**
     * Builds particle, sound and script keyframes for the "effects" timeline; particle and sound
     * frames take every data point, while scripts read only the first.
     */
    private void configureEffectsTimeline(Timeline timeline, JsonElement element) {
        JsonArray keyframes = element.getAsJsonArray();
        for (JsonElement ele : keyframes) {
            JsonObject key = ele.getAsJsonObject();

            if (!key.has("channel") || !key.has("data_points") || !key.has("time"))
                continue;

            String channel = key.get("channel").getAsString();
            JsonArray data = key.get("data_points").getAsJsonArray();
            double time = key.get("time").getAsDouble();

            switch (channel) {
                case "particle" -> {
                    List<ParticleKeyframe.Particles> particles = new ArrayList<>();
                    for (JsonElement dataPoint : data) {
                        JsonObject particle = dataPoint.getAsJsonObject();
                        String effect = particle.get("effect").getAsString();
                        String locator = particle.get("locator").getAsString();
                        particles.add(new ParticleKeyframe.Particles(effect, locator));
                    }
                    timeline.addParticleFrame(time, particles);
                }
                case "sound" -> {
                    List<SoundKeyframe.Sounds> sounds = new ArrayList<>();
                    for (JsonElement dataPoint : data) {
                        String effect = dataPoint.getAsJsonObject().get("effect").getAsString();

                        sounds.add(new SoundKeyframe.Sounds(effect));
                    }

                    timeline.addSoundFrame(time, sounds);
                }
                case "timeline" -> {
                    JsonObject scriptData = data.get(0).getAsJsonObject();
                    String[] lines = scriptData.get("script").getAsString().split("\n");

                    List<ScriptKeyframe.Script> scripts = new ArrayList<>();
                    for (String line : lines) {
                        // Each script line splits at its first colon, so "a:b:c" gives key "a" and
                        // value "b:c", and a line without a colon gets a null key.
                        String[] value = line.split(":", 2);

                        if (value.length == 1)
                            scripts.add(new ScriptKeyframe.Script(null, value[0]));
                        else
                            scripts.add(new ScriptKeyframe.Script(value[0], value[1]));
                    }
                    timeline.addScriptFrame(time, scripts);
                }
            }
        }
    }

    /**
     * Maps Blockbench interpolation names to keyframe types; "catmullrom" becomes SMOOTH and any
     * unknown name falls back to LINEAR.
     */
    private KeyframeType getType(String type) {
        return switch (type.toLowerCase(Locale.ENGLISH)) {
            case "linear" -> KeyframeType.LINEAR;
            case "catmullrom" -> KeyframeType.SMOOTH;
            case "step" -> KeyframeType.STEP;
            default -> KeyframeType.LINEAR;
        };
    }

    /**
     * Hitbox size is the cube extent in blocks, e.g. from 0 to 24 on Y gives 1.5; the cube must
     * already be in the element cache.
     */
    private Hitbox buildHitbox(String uuid, double eyeHeight) {
        BlockbenchElement ele = elementsCache.get(uuid);

        double x = (ele.getTo().getX() - ele.getFrom().getX()) / 16;
        double y = (ele.getTo().getY() - ele.getFrom().getY()) / 16;
        double z = (ele.getTo().getZ() - ele.getFrom().getZ()) / 16;

        return new Hitbox(x, y, z, eyeHeight);
    }

    /**
     * Centre in blocks is the endpoint sum divided by 32, with X and Z flipped like bone origins,
     * e.g. from (0, 0, 0) to (8, 16, 4) gives (-0.25, 0.5, -0.125).
     */
    private Vector getCubeCenter(String uuid) {
        BlockbenchElement ele = elementsCache.get(uuid);

        double x = (ele.getTo().getX() + ele.getFrom().getX()) / 32;
        double y = (ele.getTo().getY() + ele.getFrom().getY()) / 32;
        double z = (ele.getTo().getZ() + ele.getFrom().getZ()) / 32;

        return new Vector(-x, y, -z);
    }

    /**
     * Returns the placeholder's value, or the input string unchanged when no placeholder has that
     * key.
     */
    private String getPlaceholderValue(String placeholder, BlockbenchPackage bbp) {
        return bbp.getBlueprint().getAnimationsPlaceholders().getOrDefault(placeholder, placeholder);
    }
}
