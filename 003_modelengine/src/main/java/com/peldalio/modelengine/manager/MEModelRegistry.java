/*
 * Holds the model blueprints by id. Each one is parsed with Gson from a ".model" JSON file and
 * reported to the console with its bounding box and state order.
 */
package com.peldalio.modelengine.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframeDeserializer;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.manager.ModelRegistry;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

public class MEModelRegistry implements ModelRegistry {

	private final Map<String, ModelBlueprint> registeredModel;
	private final Gson gson;

	public MEModelRegistry() {
		registeredModel = new ConcurrentHashMap<>();
		// The custom deserializer lets Gson build the abstract keyframe fields inside a blueprint.
		gson = new GsonBuilder().registerTypeAdapter(AbstractKeyframe.class, new AbstractKeyframeDeserializer()).create();
	}

	// register a model
	@Override
	public void registerModel(String modelId, ModelBlueprint model) {
		// A blueprint registered under an existing id replaces the old one.
		registeredModel.put(modelId, model);
		ModelEngine.sendMessage(ChatColor.GREEN + "[Model Engine]--Registered " + ChatColor.GOLD + modelId + ChatColor.GREEN + " ["
								+ model.getBoundingBoxWidth() + ", " + model.getBoundingBoxHeight() + "] ("
								+ model.getEyeHeight() + ")");
		ModelEngine.sendMessage(ChatColor.GREEN + "[Model Engine]----State Priority [lowest -> highest]: " + ChatColor.GOLD
								+ model.getAnimations().keySet());
		ModelEngine.sendMessage("");
	}

	// registering a model from a file
	@Override
	public void registerModel(File modelFile) throws IOException {
		// Directories and files without the ".model" extension are skipped silently.
		if (modelFile.isDirectory() || !FilenameUtils.isExtension(modelFile.getName(), "model")) {
			return;
		}

		// The id is the file name without its extension, e.g. "wolf.model" becomes "wolf".
		String modelId = FilenameUtils.removeExtension(modelFile.getName());
		ModelBlueprint model;
		// The reader is closed even when parsing fails; read and parse errors propagate to the
		// caller.
		try (FileReader reader = new FileReader(modelFile)) {
			model = gson.fromJson(reader, ModelBlueprint.class);
		}
		registerModel(modelId, model);
	}
	
	// get a model
	@Override
	public ModelBlueprint getModelBlueprint(String modelId) {
		return registeredModel.get(modelId);
	}
	
	@Override
	public Map<String, ModelBlueprint> getRegisteredModel() {
		// This is the live map, not a copy, so the caller's clear() empties the registry itself.
		return registeredModel;
	}
}
