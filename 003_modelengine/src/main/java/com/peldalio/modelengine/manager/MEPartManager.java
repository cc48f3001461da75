/*
 * Turns blueprint bones into part entities through an ordered list of part readers. configureBone
 * passes the part id through every reader in turn, and each reader receives the previous reader's
 * result. getPartEntity returns the first part a reader creates and falls back to a plain base
 * part. Order therefore decides precedence.
 */
package com.peldalio.modelengine.manager;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.manager.PartManager;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEBasePartEntity;
import com.peldalio.modelengine.model.part.reader.MEBasePartReader;
import com.peldalio.modelengine.model.part.reader.MEHandPartReader;
import com.peldalio.modelengine.model.part.reader.MEHeadPartReader;
import com.peldalio.modelengine.model.part.reader.MEMountPartReader;
import com.peldalio.modelengine.model.part.reader.MENametagPartReader;
import com.peldalio.modelengine.model.part.reader.MEPartReader;
import com.peldalio.modelengine.model.part.reader.MESegmentPartReader;
import com.peldalio.modelengine.model.part.reader.MESubHitboxPartReader;

import java.util.ArrayList;
import java.util.List;

public class MEPartManager implements PartManager {

	private final List<PartReader> types;
	
	private boolean init = false;
	
	public MEPartManager() {
		types = new ArrayList<>();
	}
	
	@Override
	public void init() {

		// Registration order is precedence order: a head reader that creates a part wins over
		// every reader listed after it.
		this.registerPartType(new MEHeadPartReader());
		this.registerPartType(new MESubHitboxPartReader());
		this.registerPartType(new MENametagPartReader());
		this.registerPartType(new MEMountPartReader());
		this.registerPartType(new MEHandPartReader());
		this.registerPartType(new MESegmentPartReader());
		this.registerPartType(new MEPartReader());

		// The base reader is registered last, so it sees the bone only after all specialised
		// readers.
		this.registerPartType(new MEBasePartReader());

		init = true;
	}

	@Override
	public void registerPartType(PartReader type) {
		// Readers added after init() are appended behind the base reader, so they see the bone
		// last.
		types.add(type);
	}

	@Override
	public String configureBone(String partId, BlueprintBone bone) {
		for (PartReader type : types) {
			// Each reader may rewrite the id; the final value is whatever the last reader returns.
			partId = type.configureBone(partId, bone);
		}
		return partId;
	}

	@Override
	public PartEntity getPartEntity(ActiveModel model, BlueprintBone bone) {
		for (PartReader type : types) {
			PartEntity part = type.createPart(model, bone);
			if (part != null) {
				return part;
			}
		}
		// Used when every reader returns null, so callers always get a part.
		return new MEBasePartEntity(bone);	
	}

	@Override
	public boolean isInit() {
		return init;
	}
}
