/*
 * Chooses which BoneReader builds each ModelBone. Registered readers are tried in registration
 * order, and the first one that validates the bone and returns a non-null bone wins. Otherwise the
 * default reader builds it, so setDefaultReader must be called before createModelBone can fall
 * through to it.
 */
package com.peldalio.modelengine.api.model.bone.reader;

import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;

import java.util.Set;

public class BoneReaderManager {

    /**
     * A LinkedHashSet keeps registration order, which sets reader priority, and ignores
     * duplicates: registering reader R twice leaves a single entry in its first position.
     */
    private final Set<BoneReader> readers = Sets.newLinkedHashSet();
    private BoneReader defaultReader;

    public void registerReader(BoneReader reader) {
        readers.add(reader);
    }

    public ModelBone createModelBone(BlueprintBone bone, ActiveModel model) {
        for (BoneReader reader : readers) {
            if (reader.validateBone(bone)) {
                ModelBone modelBone = reader.generateBone(bone, model);
                // On null the loop moves on to later readers, so a reader can validate a bone and
                // still decline it.
                if (modelBone != null)
                    return modelBone;
            }
        }

        // Reached when no reader matched or every matching reader returned null. The default's
        // result is returned as it is, even if null, and an unset defaultReader throws
        // NullPointerException.
        return defaultReader.generateBone(bone, model);
    }

    public Set<BoneReader> getReaders() {
        // Returns the live set, so changes made through it alter which readers are tried and in
        // what order.
        return this.readers;
    }

    public BoneReader getDefaultReader() {
        return this.defaultReader;
    }

    public void setDefaultReader(BoneReader reader) {
        this.defaultReader = reader;
    }
}
