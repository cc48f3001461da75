/*
 * Contract for model file parsers: validateFile says whether a file can be handled, and generate
 * builds its ModelBlueprint and may throw.
 */
package com.peldalio.modelengine.api.generator.parser;

import com.peldalio.modelengine.api.generator.model.ModelBlueprint;

import java.io.File;

public interface ModelParser {

    boolean validateFile(File file);

    ModelBlueprint generate(File file) throws Exception;
}
