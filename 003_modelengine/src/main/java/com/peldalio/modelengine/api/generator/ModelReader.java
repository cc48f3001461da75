/*
 * Contract for a model format loader. A generator prepares folders through initFolder, uses check
 * to decide whether a file belongs to the format, and calls generate, which may throw, to load it.
 */
package com.peldalio.modelengine.api.generator;

import java.io.File;

public interface ModelReader {

    void initFolder(ModelGenerator generator);

    void generate(ModelGenerator generator, File file) throws Exception;

    boolean check(File file);
}
