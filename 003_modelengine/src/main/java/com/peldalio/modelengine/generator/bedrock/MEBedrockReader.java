/*
 * Reads Bedrock geometry JSON files and writes, for each one, the Java resource-pack element files
 * and a .model file. initFolder must run before generate, which uses the animation folder set
 * there and javaModelFolder from the base reader. check decides which files reach generate. For
 * each model, BedrockWorker does the conversion, while this class handles file IO, item overrides
 * and the optional matching animation file.
 */
package com.peldalio.modelengine.generator.bedrock;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.generator.bedrock.component.BedrockModel;
import com.peldalio.modelengine.generator.component.MEBaseReader;
import com.peldalio.modelengine.generator.component.animation.AnimationList;
import com.peldalio.modelengine.generator.component.export.ModelEngineModel;
import com.peldalio.modelengine.generator.component.resourcepack.JavaElement;
import com.peldalio.modelengine.io.FilenameUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MEBedrockReader extends MEBaseReader {

    private File bedrockAnimationFolder;

    public MEBedrockReader() {
    }

    @Override
    public void initFolder(ModelGenerator modelGenerator) {
        super.initFolder(modelGenerator);

        // Animations are looked up in the animations folder under the plugin folder, which is
        // created here if absent.
        bedrockAnimationFolder = new File(modelGenerator.getPluginFolder(), "animations");
        if (!bedrockAnimationFolder.exists()) {
            bedrockAnimationFolder.mkdirs();
        }
        javaTextureFolder = new File(modelGenerator.getPluginFolder(), "resource pack/assets/" + modelGenerator.getNamespace() + "/textures/entity");
        if (!javaTextureFolder.exists()) {
            javaTextureFolder.mkdirs();
        }
    }

    @Override
    public void generate(ModelGenerator modelGenerator, File file) {

        try {
            // The lower-cased file name without extension names the subfolder, the texture path,
            // the animation file and the .model output, so Zombie.json becomes zombie.
            String name = FilenameUtils.removeExtension(file.getName()).toLowerCase();
            BedrockModel model;
            try (FileReader fileReader = new FileReader(file)) {
                model = modelGenerator.getGson()
                        .fromJson(fileReader, BedrockModel.class);
            }

            // Every element refers to its texture as layer0, at namespace:entity/name; for zombie
            // that is entity/zombie under the namespace.
            BedrockWorker worker = new BedrockWorker(model, "layer0", modelGenerator.getNamespace() + ":entity/" + name);

            ModelEngineModel engineModel = new ModelEngineModel();
            File modelFolder = initSubFolder(javaModelFolder, name);

            for (JavaElement e : worker.getParts()) {
                File partFile = new File(modelFolder, e.getFileName() + ".json");

                // An existing part file is kept unless overwrite is set. An item override is
                // registered for every part either way, and the returned id is stored under the
                // part's file name.
                if (ModelEngineAPI.api.getConfigManager().overwrite || !partFile.exists()) {
                    FileWriter partWriter = new FileWriter(partFile);
                    partWriter.write(modelGenerator.getGson().toJson(e));
                    partWriter.close();
                }
                engineModel.addItemModelID(e.getFileName(), modelGenerator.getBaseItem().addOverride(modelGenerator.getNamespace() + ":" + name + "/" + e.getFileName()));
            }

            engineModel.setBones(worker.getBones());
            engineModel.setBoundingBox(worker.getWidth(), worker.getHeight());
            engineModel.setEyeHeight(worker.getEyeHeight());

            File animationFile = new File(bedrockAnimationFolder, name + ".animation.json");

            // The animation file is optional; without it the model is written with no animation
            // set.
            if (animationFile.exists()) {
                try (FileReader fileReader = new FileReader(animationFile)) {
                    AnimationList animationList = modelGenerator.getGson()
                            .fromJson(fileReader, AnimationList.class);

                    animationList.normalize();

                    engineModel.setAnimation(animationList);
                }
            }

            // The .model file is always rewritten, whatever the overwrite setting.
            FileWriter fileWriter = new FileWriter(new File(modelGenerator.getOutput(), name + ".model"));
            fileWriter.write(modelGenerator.getGson().toJson(engineModel));
            fileWriter.close();

        } catch (Throwable thrown) {
            // Any failure, including IOException, leaves as the original throwable without
            // wrapping, so generate needs no throws clause.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean check(File file) {
        if (file.isDirectory()) {
            return false;
        } else {
            // Only non-directory entries with a .json extension are passed to generate.
            return FilenameUtils.isExtension(file.getName(), "json");
        }
    }

    /**
     * Returns the folder named key inside fileIn, making it and any missing parents.
     */
    private File initSubFolder(File fileIn, String key) {
        File file = new File(fileIn, key);
        if (file.exists())
            file.delete();
        file.mkdirs();
        return file;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(t) as a statement that
        // ends the method.
        throw (T) thrown;
    }
}
