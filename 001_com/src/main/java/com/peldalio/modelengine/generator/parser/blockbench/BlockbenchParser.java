/*
 * Reads a .bbmodel file into a package that holds a blueprint, a cache of item models and a cache
 * of textures, using Gson with a registered BlockbenchDeserializer. generate registers each cached
 * model id on the generator's base item and stores the resulting data on the blueprint at once. It
 * then queues an asset task that writes the model JSON files, texture PNGs and mcmeta files and
 * registers textures with the atlas manager. The blueprint is returned before that task runs, so
 * nothing is written to disk during generate itself.
 */
package com.peldalio.modelengine.generator.parser.blockbench;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.generator.parser.ModelParser;
import com.peldalio.modelengine.api.utils.TFile;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.api.utils.logger.LogColor;
import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.generator.ModelGeneratorImpl;
import com.peldalio.modelengine.generator.java.JavaItemModel;
import com.peldalio.modelengine.generator.parser.blockbench.component.BlockbenchTexture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

import javax.imageio.ImageIO;

public class BlockbenchParser implements ModelParser {

    private final ModelGeneratorImpl generator;

    private final Gson gson;

    public BlockbenchParser(ModelGeneratorImpl generator) {
        this.generator = generator;
        // The same Gson instance parses packages here and serializes the item models in the queued
        // asset task, so both directions share one configuration.
        gson = new GsonBuilder()
                .registerTypeAdapter(BlockbenchPackage.class, new BlockbenchDeserializer(generator))
                .create();
    }

    @Override
    public boolean validateFile(File file) {
        return TFile.isExtension(file.getName(), "bbmodel");
    }

    @Override
    public ModelBlueprint generate(File file) throws Exception {
        // The model name is the file name without its extension, lower-cased with the English
        // locale so local case rules cannot change it; for example "Dragon.bbmodel" becomes
        // "dragon". It is used as the model id, in item model paths and as the output subfolder.
        String modelName = TFile.removeExtension(file.getName()).toLowerCase(Locale.ENGLISH);
        FileReader reader = new FileReader(file);
        BlockbenchPackage bbp;
        try {
            // A parse failure prints the stack trace and returns null rather than throwing, and
            // the finally block closes the reader on both paths.
            bbp = gson.fromJson(reader, BlockbenchPackage.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            reader.close();
        }

        bbp.getBlueprint().setModelId(modelName);

        String namespace = ConfigProperty.NAMESPACE.getString();
        // Each cached id is registered as "namespace:modelName/id", for example "ns:dragon/head".
        // The data read back by getData() right after addModel is stored under that id, so these
        // two calls must stay in this order.
        for (String id : bbp.getModelCache().keySet()) {
            generator.getBaseItem().addModel(namespace + ":" + modelName + "/" + id);
            bbp.getBlueprint().getItemIds().put(id, generator.getBaseItem().getData());
        }

        // The lambda captures bbp, modelName and namespace. It runs only when the generator
        // processes its asset tasks, which happens after this method has returned.
        generator.getAssetTasks().add(() -> {

            TLogger.log();
            TLogger.log(LogColor.PURPLE + "Generating " + modelName + ".");

            try {
                // Models
                for (String modelId : bbp.getModelCache().keySet()) {
                    JavaItemModel model = bbp.getModelCache().get(modelId);
                    // Each model is written to modelFolder/modelName/modelId.json, which matches
                    // the "modelName/id" path registered on the base item.
                    File json = TFile.createFile(generator.getModelFolder(), modelName, modelId + ".json");
                    try (FileWriter writer = new FileWriter(json)) {
                        writer.write(gson.toJson(model));
                    }
                    TLogger.log(2, LogColor.PURPLE + "--" + modelId + ".json");
                }

                // Texture
                for (BlockbenchTexture texture : bbp.getTexturesCache()) {
                    // Textures in the minecraft namespace are never written out. Those outside the
                    // block and item folders are only added to the atlas.
                    if (texture.getNamespace().equals("minecraft")) {

                        if (!texture.getFolder().startsWith("block") && !texture.getFolder().startsWith("item")) {
                            generator.getAtlasManager().addSingle(texture.getNamespace(), texture.getFolder() + "/" + texture.getName());
                        }

                    } else {

                        // Textures in the configured namespace go into the generator's texture
                        // folder, without their own folder. Other namespaces get
                        // assets/<namespace>/textures/<folder> under the pack folder.
                        File customDir = texture.getNamespace().equals(namespace) ? generator.getTextureFolder() : TFile.createDirectory(generator.getPackFolder(), "assets", texture.getNamespace(),"textures", texture.getFolder());

                        // Texture
                        File tex = TFile.createFile(customDir, texture.getName() + ".png");
                        BufferedImage image = TFile.toImage(texture.getSource());
                        ImageIO.write(image, "png", tex);
                        TLogger.log(2, LogColor.PURPLE + "--" + texture.getName() + ".png");

                        // meta
                        String meta = texture.getMcmeta();
                        // An mcmeta file is written only when the texture carries one, beside the
                        // PNG, with the name "<name>.png.mcmeta".
                        if (meta != null) {
                            File mcmetaFile = TFile.createFile(customDir, texture.getName() + ".png.mcmeta");
                            try (FileWriter metaWriter = new FileWriter(mcmetaFile)) {
                                metaWriter.write(meta);
                            }
                            TLogger.log(2, LogColor.PURPLE + "--" + texture.getName() + ".png.mcmeta");
                        }

                        generator.getAtlasManager().addSingle(texture.getNamespace(), texture.getFolder() + "/" + texture.getName());
                    }
                }
            } catch (Exception e) {
                // Any failure stops the remaining file writes for this model and is only printed,
                // because generate has already returned the blueprint.
                e.printStackTrace();
            }

        });

        return bbp.getBlueprint();
    }
}
