/*
 * Turns a Blockbench project JSON into a BlockbenchPackage holding a ModelBlueprint, acting as a
 * Gson deserializer. deserialize runs the readers in a fixed order: resolution first, because
 * faces and texture sizes fall back to it, then cubes cached by uuid, then texture mcmeta text,
 * then textures. The outliner then builds the bone tree, hitboxes and item models from the cached
 * cubes, and records each bone's uuid-to-final-name mapping. readAnimations relies on that mapping
 * to attach keyframe timelines to bones. The cube and mcmeta caches live on the instance and are
 * emptied at the end of every call.
 */
package com.peldalio.modelengine.generator.parser.blockbench;

import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.animation.blueprint.LoopMode;
import com.peldalio.modelengine.api.animation.keyframe.IKeyframeData;
import com.peldalio.modelengine.api.animation.keyframe.KeyframeType;
import com.peldalio.modelengine.api.animation.keyframe.type.ParticleKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.type.ScriptKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.type.SoundKeyframe;
import com.peldalio.modelengine.api.animation.timeline.Timeline;
import com.peldalio.modelengine.api.error.ErrorBadTexture;
import com.peldalio.modelengine.api.error.ErrorNoFaceCube;
import com.peldalio.modelengine.api.error.IError;
import com.peldalio.modelengine.api.error.WarnBadNamespace;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.utils.TFile;
import com.peldalio.modelengine.api.utils.logger.LogColor;
import com.peldalio.modelengine.api.utils.logger.TLogger;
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
     * Only these six face keys are read from a cube's faces object; any other key there is
     * ignored.
     */
    private static final String[] faceDirections = {"north", "east", "south", "west", "up", "down"};

    private final ModelGenerator generator;
    /**
     * Texture uuid to the raw JSON text of its mcmeta; filled by readMCMetas and read by
     * readTextures, so that order must hold.
     */
    private final Map<String, String> mcmetas = Maps.newConcurrentMap();
    /**
     * Cube uuid to parsed element; string children in the outliner are uuids looked up here, so
     * readElements must run before readOutliner.
     */
    private final Map<String, BlockbenchElement> elementsCache = Maps.newConcurrentMap();

    /**
     * Width and height from the project, given to every BlockbenchFace and used as the fallback
     * texture size; it stays unset when the project has no resolution object.
     */
    int[] resolution;

    public BlockbenchDeserializer(ModelGenerator generator) {
        this.generator = generator;
    }

    @Override
    public BlockbenchPackage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        BlockbenchPackage bp = new BlockbenchPackage(new ModelBlueprint());

        JsonObject obj = json.getAsJsonObject();

        // A box-UV project is only reported; parsing continues regardless.
        if (obj.getAsJsonObject("meta").get("box_uv").getAsBoolean())
            IError.BOX_UV.log();

        readResolution(obj);
        readElements(obj);
        readMCMetas(obj);
        readTextures(obj, bp);
        readOutliner(obj, bp);
        readAnimationPlaceholder(obj, bp);
        readAnimations(obj, bp);
        bp.cleanUpElements();

        // Emptying the caches lets the same instance deserialize another project without stale
        // cubes or mcmetas leaking in.
        mcmetas.clear();
        elementsCache.clear();

        // The main hitbox is set only by readBone for a group named hitbox whose first child is a
        // cube, so its absence is reported here after the whole tree is read.
        if (bp.getBlueprint().getMainHitbox() == null)
            IError.NO_HITBOX.log();
        else if (bp.getBlueprint().getMainHitbox().getEyeHeight() <= 0)
            IError.BAD_EYE_HEIGHT.log();

        return bp;
    }

    private void readResolution(JsonObject obj) {
        if (!obj.has("resolution"))
            return;

        JsonObject resolution = obj.getAsJsonObject("resolution");
        int x = resolution.get("width").getAsInt();
        int y = resolution.get("height").getAsInt();
        this.resolution = new int[]{ x, y };
    }

    /**
     * Parses each cube into a BlockbenchElement, with inflate defaulting to 0 and rotation to
     * zero, and caches it by uuid.
     */
    private void readElements(JsonObject obj) {
        if (!obj.has("elements"))
            return;

        JsonArray elements = obj.getAsJsonArray("elements");
        for (JsonElement el : elements) {

            JsonObject element = el.getAsJsonObject();
            String type = element.has("type") ? element.get("type").getAsString() : null;

            // An element with no type is treated as a cube; one with any other type, such as a
            // mesh, is skipped and never cached.
            if (type != null && !type.equals("cube"))
                continue;

            String uuid = element.get("uuid").getAsString();
            String name = element.get("name").getAsString();
            JsonArray fromA = element.get("from").getAsJsonArray();
            JsonArray toA = element.get("to").getAsJsonArray();
            JsonArray originA = element.get("origin").getAsJsonArray();
            double inflate = element.has("inflate") ? element.get("inflate").getAsDouble() : 0;

            Vector from = new Vector(fromA.get(0).getAsDouble(), fromA.get(1).getAsDouble(), fromA.get(2).getAsDouble());
            Vector to = new Vector(toA.get(0).getAsDouble(), toA.get(1).getAsDouble(), toA.get(2).getAsDouble());
            Vector origin = new Vector(originA.get(0).getAsDouble(), originA.get(1).getAsDouble(), originA.get(2).getAsDouble());

            EulerAngle rotation = EulerAngle.ZERO;
            if (element.has("rotation")) {
                JsonArray rotationA = element.get("rotation").getAsJsonArray();
                rotation = TMath.makeAngle(rotationA.get(0).getAsDouble(), rotationA.get(1).getAsDouble(), rotationA.get(2).getAsDouble());
            }

            BlockbenchElement bbElement = new BlockbenchElement();
            bbElement.setName(name);
            bbElement.setFrom(from);
            bbElement.setTo(to);
            bbElement.setRotation(rotation);
            bbElement.setOrigin(origin);
            bbElement.setInflate(inflate);

            JsonObject faces = element.getAsJsonObject("faces");

            for (String faceName : faceDirections) {
                if (faces.has(faceName)) {

                    JsonObject face = faces.getAsJsonObject(faceName);
                    JsonArray uv = face.get("uv").getAsJsonArray();

                    double uvX = uv.get(0).getAsDouble();
                    double uvY = uv.get(1).getAsDouble();
                    double uvXx = uv.get(2).getAsDouble();
                    double uvYy = uv.get(3).getAsDouble();

                    // A face whose UV spans no area in either direction, e.g. [4,4,4,4], is
                    // dropped; [0,0,0,8] still has height and is kept.
                    if (isZeroUV(uvX, uvY, uvXx, uvYy))
                        continue;

                    // Face rotation defaults to 0, while a missing texture index stays null.
                    Integer uvRotation = getUVRot(face, "rotation", 0);
                    Integer texture = getUVRot(face, "texture", null);

                    BlockbenchFace bbFace = new BlockbenchFace(resolution, uvX, uvY, uvXx, uvYy, uvRotation, texture);
                    bbElement.getFaces().put(faceName, bbFace);
                }
            }
            // The cube is cached even if every face was dropped; readChildren later reports such
            // cubes with ErrorNoFaceCube.
            elementsCache.put(uuid, bbElement);
        }
    }

    private boolean isZeroUV(double x, double y, double xx, double yy) {
        // True only when both the U span and the V span are within 0.00001 of zero.
        return Math.abs(xx - x) < 0.00001 && Math.abs(yy - y) < 0.00001;
    }

    /**
     * Returns the default both when the key is absent and when it holds JSON null; otherwise reads
     * it as an int.
     */
    private Integer getUVRot(JsonObject obj, String key, Integer defaultValue) {
        if (!obj.has(key))
            return defaultValue;

        JsonElement el = obj.get(key);
        if (el.isJsonNull())
            return defaultValue;

        return el.getAsInt();
    }

    private void readTextures(JsonObject obj, BlockbenchPackage bp) {
        if (!obj.has("textures"))
            return;

        JsonArray textures = obj.getAsJsonArray("textures");
        for (JsonElement el : textures) {
            JsonObject texture = el.getAsJsonObject();
            // The name loses its extension and is lowercased and trimmed, e.g. "My Tex.png"
            // becomes "my tex".
            String name = TFile.removeExtension(texture.get("name").getAsString()).toLowerCase(Locale.ENGLISH).trim().toLowerCase(Locale.ENGLISH);
            // A name with characters outside a-z, 0-9, underscore, dot and dash is reported, but
            // the texture is still added under that name.
            if (name.matches(".*[^a-z0-9_.-].*"))
                new ErrorBadTexture(name).log();

            String folder = texture.get("folder").getAsString().toLowerCase(Locale.ENGLISH);
            String namespace = texture.get("namespace").getAsString().toLowerCase(Locale.ENGLISH);
            String uuid = texture.get("uuid").getAsString();
            String source = texture.get("source").getAsString();

            // An empty namespace or the generator's own namespace maps to the generator's
            // namespace under the entity folder; an invalid foreign namespace is warned about and
            // gets the same fallback, while a valid foreign one keeps its folder and namespace.
            if (namespace.isEmpty() || namespace.equalsIgnoreCase(generator.getNamespace())) {
                folder = "entity";
                namespace = generator.getNamespace();
            } else if (namespace.matches(".*[^a-z0-9_.-].*")) {
                new WarnBadNamespace(namespace).log();
                folder = "entity";
                namespace = generator.getNamespace();
            }

            // Gson's get returns null for a missing member, so an absent uv_width or uv_height
            // falls back to the project resolution, which must then have been read.
            int uvWidth = texture.get("uv_width") != null ? texture.get("uv_width").getAsInt() : resolution[0];
            int uvHeight = texture.get("uv_height") != null ? texture.get("uv_height").getAsInt() : resolution[1];
            BlockbenchTexture bpTex = new BlockbenchTexture(uvWidth, uvHeight, name, folder, namespace, source);
            // A texture with no mcmeta entry gets null here.
            bpTex.setMcmeta(mcmetas.get(uuid));
            // Textures are appended in the order they appear in the project array.
            bp.getTexturesCache().add(bpTex);
        }
    }

    private void readMCMetas(JsonObject obj) {
        if (!obj.has("mcmetas"))
            return;

        JsonElement el = obj.get("mcmetas");
        // A non-object mcmetas value is ignored; each entry's value is kept as serialized JSON
        // text rather than parsed.
        if (el.isJsonObject())
            for (Map.Entry<String, JsonElement> entry : el.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                mcmetas.put(key, value);
            }
    }

    private void readOutliner(JsonObject obj, BlockbenchPackage bp) {
        if (!obj.has("outliner"))
            return;

        JsonArray outliner = obj.getAsJsonArray("outliner");
        // Only group objects at the root become bones; bare cube uuids at the root and hitbox
        // groups, which return null, are skipped.
        for (JsonElement el : outliner) {
            if (!el.isJsonObject())
                continue;

            BlueprintBone bone = readBone(el.getAsJsonObject(), bp);
            if (bone == null)
                continue;

            // Root bones are keyed by final name, so a later root bone with the same name replaces
            // an earlier one.
            bp.getBlueprint().getBones().put(bone.getName(), bone);
            bp.getBlueprint().getFinalBoneNames().put(bone.getUuid(), bone.getName());
        }
    }

    @Nullable
    private BlueprintBone readBone(JsonObject obj, BlockbenchPackage bp) {
        String name = obj.get("name").getAsString().toLowerCase(Locale.ENGLISH);

        JsonArray origin = obj.get("origin").getAsJsonArray();

        // Reverses x and z origin point
        Vector vOrigin = new Vector(origin.get(0).getAsDouble(), origin.get(1).getAsDouble(), origin.get(2).getAsDouble());
        // The origin is scaled by 1/16 into blocks with x and z negated, e.g. pixel origin [8, 24,
        // -4] gives global origin (-0.5, 1.5, 0.25); the item origin keeps the raw pixel values.
        Vector vGlobalOrigin = new Vector(-vOrigin.getX(), vOrigin.getY(), -vOrigin.getZ()).multiply(0.0625);

        EulerAngle rotation = EulerAngle.ZERO;
        UUID uuid = UUID.fromString(obj.get("uuid").getAsString());

        if (obj.has("rotation")) {
            JsonArray rotationA = obj.get("rotation").getAsJsonArray();
            // Blockbench treats x/y to opposite values of Minecraft
            rotation = TMath.makeAngle(-rotationA.get(0).getAsDouble(), -rotationA.get(1).getAsDouble(), rotationA.get(2).getAsDouble());
        }

        // A hitbox group whose first child is a cube becomes the main hitbox, with the bone's
        // origin height in blocks as eye height, and returns null so it is neither a bone nor an
        // animation target; with no children or a group as first child it falls through to a
        // normal bone.
        if (name.equalsIgnoreCase("hitbox")) {
            JsonArray children = obj.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement first = children.get(0);
                if (!first.isJsonObject()) {

                    String mainHitbox = first.getAsString();
                    bp.getBlueprint().setMainHitbox(buildHitbox(mainHitbox, vGlobalOrigin.getY()));
                    return null;
                }
            }
        }
        // The local origin starts equal to the global one; readChildren overwrites a child's local
        // origin relative to its parent.
        BlueprintBone bone = new BlueprintBone();
        bone.setName(name);
        bone.setItemOrigin(vOrigin);
        bone.setGlobalOrigin(vGlobalOrigin);
        bone.setLocalOrigin(vGlobalOrigin);
        bone.setLocalRotation(rotation);
        bone.setUuid(uuid);

        // Both prefix checks run in this order, so h_g_arm strips both and leaves arm; what a
        // second setOption call keeps is up to BlueprintBone.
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
        // A mount bone returns before its children are read, so nothing under it becomes a bone, a
        // model cube or an animation target.
        if (name.equalsIgnoreCase("mount")) {
            bone.setOption("mount");
            return bone;
        }
        // A b_ or ob_ group with a cube as first child becomes a sub hitbox keyed by the
        // unstripped name, e.g. b_arm, with the bone's origin moved to the cube's centre; its
        // children are not read.
        if (name.startsWith("b_")) {
            JsonArray children = obj.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement first = children.get(0);
                if (!first.isJsonObject()) {

                    String b = first.getAsString();
                    bp.getBlueprint().getSubHitboxes().put(name, buildHitbox(b, vGlobalOrigin.getY()));
                    bone.setGlobalOrigin(getCubeCenter(b));
                    bone.setOption("sub_aabb");
                    return bone;
                }
            }
        }
        if (name.startsWith("ob_")) {
            JsonArray children = obj.get("children").getAsJsonArray();
            if (children.size() > 0) {
                JsonElement first = children.get(0);
                if (!first.isJsonObject()) {

                    String b = first.getAsString();
                    bp.getBlueprint().getSubHitboxes().put(name, buildHitbox(b, vGlobalOrigin.getY()));
                    bone.setGlobalOrigin(getCubeCenter(b));
                    bone.setOption("sub_obb");
                    return bone;
                }
            }
        }

        // The loop stops before the last segment so the name always keeps at least one part; e.g.
        // tag_ir_sword strips tag (option tag), then ir (main_hand item), leaving sword.
        String[] segments = name.split("_");

        // Strips leading option prefixes until the first unknown segment
        segmentLoop:
        for (int i = 0; i < segments.length - 1; i++) {
            String seg = segments[i];
            switch (seg) {
                // Each case removes exactly its segment plus the underscore, which keeps the
                // shortened name aligned with the next entry of the original segments array.
                case "p" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(2);
                    bone.setOption("seat");
                }
                case "tag" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(4);
                    bone.setOption("tag");
                }
                case "l" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(2);
                    bone.setOption("leash");
                }
                // Unlike the other prefixes, seg is stripped even when the bone already reports a
                // model.
                case "seg" -> {
                    name = name.substring(4);
                    bone.setOption("segment");
                }
                case "ih" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(3);
                    bone.setString("item", "head");
                }
                case "il" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(3);
                    bone.setString("item", "off_hand");
                }
                case "ir" -> {
                    if (bone.isHasModel())
                        break segmentLoop;

                    name = name.substring(3);
                    bone.setString("item", "main_hand");
                }
                // The first unrecognised segment ends the stripping, so p_tag_x loses both
                // prefixes but arm_p_x keeps its whole name.
                default -> {
                    break segmentLoop;
                }
            }
        }

        // This stripped name is also the key under which readChildren caches the bone's item
        // model.
        bone.setName(name);
        return readChildren(obj, bp, bone, name);
    }

    /**
     * Walks a bone's children in order: group objects recurse into readBone, strings are cube
     * uuids added to this bone's item model.
     */
    private BlueprintBone readChildren(JsonObject obj, BlockbenchPackage bp, BlueprintBone bone, String name) {
        JsonArray children = obj.get("children").getAsJsonArray();
        for (JsonElement child : children) {
            if (child.isJsonObject()) {
                BlueprintBone childBone = readBone(child.getAsJsonObject(), bp);
                if (childBone == null)
                    continue;

                // Nested bones are registered in the uuid-to-name map here, so animations can
                // target them even though only root bones go into the bones map.
                bp.getBlueprint().getFinalBoneNames().put(childBone.getUuid(), childBone.getName());
                // A child's local origin is its global origin minus the parent's, e.g. parent (0,
                // 1, 0) and child (0, 1.5, 0.25) give (0, 0.5, 0.25).
                childBone.setLocalOrigin(childBone.getGlobalOrigin().clone().subtract(bone.getGlobalOrigin()));
                bone.getChildren().add(childBone);
                continue;
            }

            String childId = child.getAsString();
            // The model is looked up by bone name and created on the first cube child, which also
            // marks the bone as having a model; two bones with the same final name therefore share
            // one model.
            JavaItemModel model = (JavaItemModel) bp.getModelCache().get(name);

            if (model == null) {
                model = new JavaItemModel(name, bp.getTexturesCache(), bone);
                bone.setHasModel(true);
                bp.getModelCache().put(name, model);
            }

            // A uuid not in the cache, such as a skipped non-cube element, is ignored; the model
            // is already created by this point even if no cube is ever added to it.
            BlockbenchElement element = elementsCache.get(childId);
            if (element != null)
                if (!element.getFaces().isEmpty())
                    model.addElement(element);
                else
                    new ErrorNoFaceCube(name, element.getName()).log();
        }
        return bone;
    }

    /**
     * Reads newline-separated name=value lines, splitting at the first equals sign, e.g.
     * "speed=2\nsize" gives speed mapped to "2" and size mapped to an empty string; a repeated
     * name keeps its last value.
     */
    private void readAnimationPlaceholder(JsonObject obj, BlockbenchPackage bp) {
        if (!obj.has("animation_variable_placeholders"))
            return;

        String variables = obj.get("animation_variable_placeholders").getAsString();
        for (String var : variables.split("\n")) {
            String[] keys = var.split("=", 2);
            bp.getBlueprint().getAnimationsPlaceholders().put(keys[0], keys.length == 2 ? keys[1] : "");
        }
    }

    private void readAnimations(JsonObject obj, BlockbenchPackage bp) {
        if (!obj.has("animations"))
            return;

        JsonArray animations = obj.getAsJsonArray("animations");
        for (JsonElement e : animations) {
            JsonObject animation = e.getAsJsonObject();
            // Animations are keyed by lowercased name, so a later animation with the same name
            // replaces an earlier one.
            String name = animation.get("name").getAsString().toLowerCase(Locale.ENGLISH);
            BlueprintAnimation blueprint = new BlueprintAnimation(name);

            TLogger.log(2, LogColor.CYAN + "--Parsing animation " + name + ".");

            if (animation.has("loop"))
                blueprint.setLoopMode(LoopMode.get(animation.get("loop").getAsString()));
            if (animation.has("override"))
                blueprint.setOverride(animation.get("override").getAsBoolean());
            if (animation.has("length"))
                blueprint.setLength(animation.get("length").getAsFloat());

            if (animation.has("animators")) {
                JsonObject animators = animation.get("animators").getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
                    String timelineId = entry.getKey();
                    JsonObject animatorData = entry.getValue().getAsJsonObject();
                    // The effects animator has a fixed key instead of a uuid and goes to its own
                    // timeline; every other key must parse as a UUID or UUID.fromString throws.
                    if ("effects".equals(timelineId)) {
                        configureEffectsTimeline(blueprint.getOrCreateTimeline("effects"), animatorData.get("keyframes"));
                        continue;
                    }

                    UUID uuid = UUID.fromString(timelineId);
                    String type = animatorData.has("type") ? animatorData.get("type").getAsString() : null;

                    // Only bone animators, or ones with no type, are read; bones missing from the
                    // final-name map, such as hitbox groups or anything under a mount, are
                    // skipped.
                    if (type == null || "bone".equals(type)) {
                        String boneName = bp.getBlueprint().getFinalBoneNames().get(uuid);
                        if (boneName == null)
                            continue;

                        TLogger.log(2, LogColor.CYAN + "----Parsing timeline " + boneName + ".");

                        Timeline timeline = blueprint.getOrCreateTimeline(boneName);
                        configureTimeline(timeline, animatorData.get("keyframes"), bp);
                    }
                }
            }
            bp.getBlueprint().getAnimations().put(name, blueprint);
        }
    }

    /**
     * Requires channel, data_points and time on a keyframe and skips it otherwise; interpolation
     * is read without a presence check.
     */
    private void configureTimeline(Timeline timeline, JsonElement e, BlockbenchPackage bp) {
        JsonArray array = e.getAsJsonArray();
        for (JsonElement ele : array) {
            JsonObject keyframe = ele.getAsJsonObject();
            if (!keyframe.has("channel") || !keyframe.has("data_points") || !keyframe.has("time"))
                continue;

            String channel = keyframe.get("channel").getAsString();

            // Only the first data point is used, and each axis string is parsed through the
            // keyframe reader registry.
            JsonObject dataPoint = keyframe.get("data_points").getAsJsonArray().get(0).getAsJsonObject();
            IKeyframeData x = ModelEngineAPI.getKeyframeReaderRegistry().tryParse(dataPoint.get("x").getAsString());
            IKeyframeData y = ModelEngineAPI.getKeyframeReaderRegistry().tryParse(dataPoint.get("y").getAsString());
            IKeyframeData z = ModelEngineAPI.getKeyframeReaderRegistry().tryParse(dataPoint.get("z").getAsString());

            double time = keyframe.get("time").getAsDouble();
            KeyframeType type = getType(keyframe.get("interpolation").getAsString());
            // Channels other than rotation, position and scale add nothing.
            switch(channel) {
                case "rotation" -> timeline.addRotationFrame(time, x, y, z, type);
                case "position" -> timeline.addPositionFrame(time,x ,y, z, type);
                case "scale" -> timeline.addScaleFrame(time, x, y, z, type);
            }
        }
    }

    /**
     * Builds sound, particle and script keyframes from the effects animator, skipping keyframes
     * missing channel, data_points or time.
     */
    private void configureEffectsTimeline(Timeline timeline, JsonElement e) {
        JsonArray array = e.getAsJsonArray();
        for (JsonElement ele : array) {
            JsonObject keyframe = ele.getAsJsonObject();
            if (!keyframe.has("channel") || !keyframe.has("data_points") || !keyframe.has("time"))
                continue;

            String channel = keyframe.get("channel").getAsString();
            JsonArray dataPointsA = keyframe.get("data_points").getAsJsonArray();
            double time = keyframe.get("time").getAsDouble();

            switch(channel) {
                case "sound" -> {
                    List<SoundKeyframe.Sounds> ss = new ArrayList<>();
                    // Each data point becomes its own sound, so one keyframe can play several
                    // effects at once.
                    for (JsonElement dataPointEle : dataPointsA) {
                        JsonObject dataPoint = dataPointEle.getAsJsonObject();
                        String effect = dataPoint.get("effect").getAsString();

                        SoundKeyframe.Sounds sound = new SoundKeyframe.Sounds(effect);
                        ss.add(sound);
                    }
                    timeline.addSoundFrame(time, ss);
                }
                case "particle" -> {
                    List<ParticleKeyframe.Particles> ps = new ArrayList<>();
                    for (JsonElement dataPointEle : dataPointsA) {
                        JsonObject dataPoint = dataPointEle.getAsJsonObject();
                        String effect = dataPoint.get("effect").getAsString();
                        String locator = dataPoint.get("locator").getAsString();

                        ParticleKeyframe.Particles particle = new ParticleKeyframe.Particles(effect, locator);
                        ps.add(particle);
                    }
                    timeline.addParticleFrame(time, ps);
                }
                case "timeline" -> {
                    // Only the first data point's script is read; each line splits at its first
                    // colon, e.g. "say:hi\nwave" gives (say, hi) and (null, wave).
                    String value = dataPointsA.get(0).getAsJsonObject().get("script").getAsString();
                    String[] scripts = value.split("\n");

                    List<ScriptKeyframe.Script> ss = new ArrayList<>();
                    for (String script : scripts) {
                        String[] split = script.split(":", 2);
                        ScriptKeyframe.Script script2 = split.length == 1 ? new ScriptKeyframe.Script(null, split[0]) : new ScriptKeyframe.Script(split[0], split[1]);
                        ss.add(script2);
                    }
                    timeline.addScriptFrame(time, ss);
                }
            }
        }
    }

    private KeyframeType getType(String type) {
        // Matching ignores case; catmullrom gives SMOOTH, step gives STEP, and any other value
        // falls back to LINEAR.
        return switch (type.toLowerCase(Locale.ENGLISH)) {
            case "catmullrom" -> KeyframeType.SMOOTH;
            case "step" -> KeyframeType.STEP;
            default -> KeyframeType.LINEAR;
        };
    }

    /**
     * Hitbox size is the cube's extent in pixels divided by 16, e.g. from [-4,0,-4] to [4,32,4]
     * gives 0.5 by 2.0 by 0.5 blocks; the eye height passed in is already in blocks, and the uuid
     * must be in the cube cache.
     */
    private Hitbox buildHitbox(String b, double eyeHeight) {
        BlockbenchElement element = elementsCache.get(b);
        double x = (element.getTo().getX() - element.getFrom().getX()) / 16;
        double y = (element.getTo().getY() - element.getFrom().getY()) / 16;
        double z = (element.getTo().getZ() - element.getFrom().getZ()) / 16;
        return new Hitbox(x, y, z, eyeHeight);
    }

    /**
     * The centre is the midpoint in pixels divided by 16, hence the sum over 32, with x and z
     * negated to match bone global origins, e.g. [0,0,0] to [8,16,8] gives (-0.25, 0.5, -0.25).
     */
    private Vector getCubeCenter(String b) {
        BlockbenchElement element = elementsCache.get(b);
        double x = (element.getTo().getX() + element.getFrom().getX()) / 32;
        double y = (element.getTo().getY() + element.getFrom().getY()) / 32;
        double z = (element.getTo().getZ() + element.getFrom().getZ()) / 32;
        return new Vector(-x, y, -z);
    }

    private String getPlaceholderValue(String name, BlockbenchPackage bp) {
        // Returns the placeholder's stored value, or the given name itself when no placeholder of
        // that name exists.
        return bp.getBlueprint().getAnimationsPlaceholders().getOrDefault(name, name);
    }
}
