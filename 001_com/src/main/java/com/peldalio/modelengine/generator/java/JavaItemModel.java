/*
 * Builds one item model for a bone from Blockbench elements and textures. The constructor
 * registers the textures by list index and creates the "head" display entry, and addElement turns
 * each element into a cube with a single-axis rotation and per-face UVs, recording which texture
 * indexes the faces use. normalizeModel then scales every cube and rotation origin, shifts the
 * model into the ±24 range, moves the head translation the opposite way to compensate, and centers
 * it at 8,8,8. cleanUpTextures then drops textures no face used. Transient fields are build-time
 * state, excluded from default serialization.
 */
package com.peldalio.modelengine.generator.java;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.error.WarnBadAngle;
import com.peldalio.modelengine.api.error.WarnBadTranslation;
import com.peldalio.modelengine.api.error.WarnBoneTooLarge;
import com.peldalio.modelengine.api.error.WarnMultipleAngle;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchElement;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchFace;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class JavaItemModel {

	private final List<JavaCube> elements = new ArrayList<>();
	/**
	 * Keys are positions in the constructor's texture list; values are namespace:folder/name
	 * paths.
	 */
	private final Map<Integer, String> textures = Maps.newConcurrentMap();
	private final Map<String, JavaDisplay> display = Maps.newConcurrentMap();

	private final transient String name;
	private final transient JavaDisplay head;
	/**
	 * Filled by addElement and read by cleanUpTextures, so elements must be added before cleanup.
	 */
	private final transient Set<Integer> usedTexture = Sets.newConcurrentHashSet();
	/**
	 * Shares its keys with textures, and JavaFace reads each texture's UV size from it.
	 */
	private final transient Map<Integer, BlockbenchTexture> texturesUV = Maps.newConcurrentMap();
	private final transient BlueprintBone bone;

	public JavaItemModel(String name, List<BlockbenchTexture> textures, BlueprintBone bone) {
		this.name = name;
		// The key is the list position, so two textures with equal names still get separate
		// entries.
		int i = 0;
		for (BlockbenchTexture texture : textures) {
			this.textures.put(i, texture.getNamespace() + ":" + texture.getFolder() + "/" + texture.getName());
			this.texturesUV.put(i++, texture);
		}
		this.bone = bone;

		head = new JavaDisplay();
		// head is the same object stored in display, so offsetTranslation changes show up in the
		// display map.
		display.put("head", head);
	}

	public void addElement(BlockbenchElement element) {
		JavaCube cube = new JavaCube();
		// Coordinates become relative to the bone's item origin; cloning leaves the element's own
		// vectors unchanged.
		cube.setFrom(element.getFrom().clone().subtract(bone.getItemOrigin()));
		cube.setTo(element.getTo().clone().subtract(bone.getItemOrigin()));
		// Grows the cube by the inflate amount on every side; a negative value shrinks it.
		cube.inflate(element.getInflate());

		JavaRotation rotation = new JavaRotation();
		rotation.setRotation(element.getRotation(), new WarnMultipleAngle(name, element.getName()), new WarnBadAngle(name, element.getName()));
		rotation.setOrigin(element.getOrigin().clone().subtract(bone.getItemOrigin()));
		cube.setRotation(rotation);

		for (String face : element.getFaces().keySet()) {
			BlockbenchFace f = element.getFaces().get(face);
			// Faces without a texture are not counted as using one; JavaFace gives them
			// "#missing".
			if (f.getTexture() != null)
				usedTexture.add(f.getTexture());
			// The face's texture index must already be a key of texturesUV from the constructor.
			cube.getFaces().put(face, new JavaFace(f, texturesUV));
		}

		elements.add(cube);
	}

	public void shrinkModel(double shrink) {
		for (JavaCube cube : elements) {
			cube.shrink(shrink);
		}
	}

	public void offsetModel(float x, float y, float z) {
		for (JavaCube cube : elements) {
			cube.offset(x, y, z);
		}
	}

	public void normalizeModel(WarnBoneTooLarge sizeWarning, WarnBadTranslation translationWarning) {
		// With no elements these sentinels stay unmoved, so both offsets come out zero and neither
		// warning fires.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		for (JavaCube element : elements) {
			float[] from = element.getFrom();
			float[] to = element.getTo();
			// Minimums come only from from and maximums only from to, so each cube is expected to
			// have from ≤ to per axis.
			minX = Math.min(minX, from[0]);
			minY = Math.min(minY, from[1]);
			minZ = Math.min(minZ, from[2]);
			maxX = Math.max(maxX, to[0]);
			maxY = Math.max(maxY, to[1]);
			maxZ = Math.max(maxZ, to[2]);
		}

		float sizeX = maxX - minX;
		float sizeY = maxY - minY;
		float sizeZ = maxZ - minZ;

		float factor = 0.5714285714285714f; // 24 / 42

		// Check if the model is too large; large bones are shrunk further
		if (sizeX > 84 || sizeY > 84 || sizeZ > 84) {
			bone.setOption("large");
			factor = 0.4f;
		}

		shrinkModel(factor);
		// Bounds are scaled by the same factor, so they match the shrunk cubes without a rescan.
		minX *= factor;
		minY *= factor;
		minZ *= factor;
		maxX *= factor;
		maxY *= factor;
		maxZ *= factor;

		float offsetX = 0;
		float offsetY = 0;
		float offsetZ = 0;

		// Worked case: a scaled maxX of 30 gives offsetX = 24 − 30 = −6, pulling the cubes back
		// inside. If both sides overflow, e.g. −30 and 30, the terms cancel to 0.
		offsetX += minX < -24 ? -24 - minX : 0;
		offsetX += maxX > 24 ? 24 - maxX : 0;
		offsetY += minY < -24 ? -24 - minY : 0;
		offsetY += maxY > 24 ? 24 - maxY : 0;
		offsetZ += minZ < -24 ? -24 - minZ : 0;
		offsetZ += maxZ > 24 ? 24 - maxZ : 0;

		offsetModel(offsetX, offsetY, offsetZ);
		// The head translation moves by −offset × scale, e.g. offsetX −6 with scale 4 adds 24, so
		// the displayed position compensates for the cube shift.
		head.offsetTranslation(offsetX, offsetY, offsetZ);

		// Move the model to the center of the block space
		offsetModel(8, 8, 8);

		// Sizes are the unscaled ones. The translation check runs only when the size check passes.
		if (sizeX > 120 || sizeY > 120 || sizeZ > 120) {
			sizeWarning.setX(sizeX);
			sizeWarning.setY(sizeY);
			sizeWarning.setZ(sizeZ);
			sizeWarning.log();
		} else if (Math.abs(head.translation[0]) > 80 || Math.abs(head.translation[1]) > 80 || Math.abs(head.translation[2]) > 80) {
			translationWarning.setX(head.translation[0]);
			translationWarning.setY(head.translation[1]);
			translationWarning.setZ(head.translation[2]);
			translationWarning.log();
		}
	}

	public void cleanUpTextures() {
		// Removing during this loop relies on the concurrent map's key set, whose iteration
		// tolerates removal.
		for (int id : textures.keySet()) {
			if (usedTexture.contains(id))
				continue;

			textures.remove(id);
			texturesUV.remove(id);
		}
	}

	public List<JavaCube> getElements() {
		return elements;
	}

	public Map<Integer, String> getTextures() {
		return textures;
	}

	public Map<String, JavaDisplay> getDisplay() {
		return display;
	}

	public String getName() {
		return name;
	}

	public JavaDisplay getHead() {
		return head;
	}

	public Set<Integer> getUsedTexture() {
		return usedTexture;
	}

	public Map<Integer, BlockbenchTexture> getTexturesUV() {
		return texturesUV;
	}

	public BlueprintBone getBone() {
		return bone;
	}

	static class JavaDisplay {
		/**
		 * Starting display values, which offsetTranslation adjusts by the scaled offset.
		 */
		private final float[] translation = {0, -6.4f, 0};
		private final float[] scale = {4, 4, 4};

		public void offsetTranslation(double x, double y, double z) {
			// Each axis moves by the offset multiplied by that axis's scale.
			translation[0] -= x * scale[0];
			translation[1] -= y * scale[1];
			translation[2] -= z * scale[2];
		}

		public float[] getTranslation() {
			return translation;
		}

		public float[] getScale() {
			return scale;
		}
	}

	static class JavaCube {
		private final float[] from = new float[3];
		private final float[] to = new float[3];
		private JavaRotation rotation;
		private final Map<String, JavaFace> faces = Maps.newConcurrentMap();

		private void setFrom(Vector from) {
			this.from[0] = (float) from.getX();
			this.from[1] = (float) from.getY();
			this.from[2] = (float) from.getZ();
		}

		private void setTo(Vector to) {
			this.to[0] = (float) to.getX();
			this.to[1] = (float) to.getY();
			this.to[2] = (float) to.getZ();
		}

		private void inflate(double inflate) {
			this.from[0] -= inflate;
			this.from[1] -= inflate;
			this.from[2] -= inflate;
			this.to[0] += inflate;
			this.to[1] += inflate;
			this.to[2] += inflate;
		}

		/**
		 * The rotation origin is scaled too, so the pivot keeps its place relative to the cube.
		 */
		private void shrink(double shrink) {
			this.from[0] *= shrink;
			this.from[1] *= shrink;
			this.from[2] *= shrink;
			this.to[0] *= shrink;
			this.to[1] *= shrink;
			this.to[2] *= shrink;

			if (rotation != null)
				rotation.shrink(shrink);
		}

		private void offset(float x, float y, float z) {
			this.from[0] += x;
			this.from[1] += y;
			this.from[2] += z;
			this.to[0] += x;
			this.to[1] += y;
			this.to[2] += z;

			if (rotation != null)
				rotation.offset(x, y, z);
		}

		public float[] getFrom() {
			return from;
		}

		public float[] getTo() {
			return to;
		}

		public JavaRotation getRotation() {
			return rotation;
		}

		public Map<String, JavaFace> getFaces() {
			return faces;
		}

		public void setRotation(JavaRotation rotation) {
			this.rotation = rotation;
		}
	}

	static class JavaRotation {
		private float angle;
		private String axis;
		private final float[] origin = new float[3];

		private void setRotation(EulerAngle rotation, WarnMultipleAngle warnMultipleAngle, WarnBadAngle warnBadAngle) {
			double absX = Math.abs(rotation.getX());
			double absY = Math.abs(rotation.getY());
			double absZ = Math.abs(rotation.getZ());

			// Warns when any two axes are both nonzero, since only one axis is kept.
			if (absX > 0 && absY > 0 || absZ > 0 && absY > 0 || absX > 0 && absZ > 0)
				warnMultipleAngle.log();

			// Keeps the axis with the largest magnitude. On ties X loses to Y, and Z wins only
			// when strictly larger, e.g. (0.3, 0, 0.3) yields z and (0.3, 0.3, 0) yields y.
			if (absX > absY) {
				if (absX > absZ) {
					angle = (float) Math.toDegrees(rotation.getX());
					axis = "x";
				} else {
					angle = (float) Math.toDegrees(rotation.getZ());
					axis = "z";
				}
			} else {
				if (absZ > absY) {
					angle = (float) Math.toDegrees(rotation.getZ());
					axis = "z";
				} else {
					angle = (float) Math.toDegrees(rotation.getY());
					axis = "y";
				}
			}

			// Truncate to one decimal place
			angle = ((int) (angle * 10)) / 10f;
			// Warns for angles beyond ±45 or not a multiple of 22.5, e.g. 30.
			if (Math.abs(angle) > 45 || angle % 22.5 != 0) {
				warnBadAngle.setAngle(angle);
				warnBadAngle.log();
			}
			// The int cast truncates toward zero: 30 → 22.5, −30 → −22.5, 20 → 0, 60 clamps to 45
			// and stays 45.
			angle = ((int) (TMath.clamp(angle, -45f, 45f) / 22.5)) * 22.5f;
		}

		private void setOrigin(Vector origin) {
			this.origin[0] = (float) origin.getX();
			this.origin[1] = (float) origin.getY();
			this.origin[2] = (float) origin.getZ();
		}

		private void shrink(double shrink) {
			origin[0] *= shrink;
			origin[1] *= shrink;
			origin[2] *= shrink;
		}

		private void offset(float x, float y, float z) {
			origin[0] += x;
			origin[1] += y;
			origin[2] += z;
		}

		public float getAngle() {
			return angle;
		}

		public String getAxis() {
			return axis;
		}

		public float[] getOrigin() {
			return origin;
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public void setAxis(String axis) {
			this.axis = axis;
		}
	}

	static class JavaFace {
		private final float[] uv = new float[4];
		private int rotation;
		private String texture;
		/**
		 * Every face is written with tint index 0.
		 */
		private final int tintindex = 0;

		protected JavaFace(BlockbenchFace face, Map<Integer, BlockbenchTexture> textures) {
			if (face.getTexture() != null) {
				BlockbenchTexture texture = textures.get(face.getTexture());
				// The UV is rescaled from the texture's own UV size to the 16-unit space.
				setUV(texture.getUvWidth(), texture.getUvHeight(), face.getX1(), face.getY1(), face.getX2(), face.getY2());
			} else {
				// Without a texture a 16×16 space is assumed, so the ratio is 1 and the
				// coordinates pass through unchanged.
				setUV(16, 16, face.getX1(), face.getY1(), face.getX2(), face.getY2());
			}
			this.rotation = face.getRotation();
			// The reference is "#" plus the texture index, matching the keys of the textures map.
			this.texture = face.getTexture() != null ? "#" + face.getTexture() : "#missing";
		}

		private void setUV(int width, int height, double x1, double y1, double x2, double y2) {
			// Worked case: width 32 gives rw 0.5, so x2 = 32 becomes 16.
			float rw = 16f / width;
			float rh = 16f / height;
			uv[0] = (float) x1 * rw;
			uv[1] = (float) y1 * rh;
			uv[2] = (float) x2 * rw;
			uv[3] = (float) y2 * rh;
		}

		public float[] getUv() {
			return uv;
		}

		public int getRotation() {
			return rotation;
		}

		public String getTexture() {
			return texture;
		}

		public int getTintindex() {
			return tintindex;
		}

		public void setRotation(int rotation) {
			this.rotation = rotation;
		}

		public void setTexture(String texture) {
			this.texture = texture;
		}
	}
}
