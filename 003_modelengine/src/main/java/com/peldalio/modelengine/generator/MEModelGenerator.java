/*
 * Builds a Minecraft resource pack from blueprint files in the plugin's data folder. init sets the
 * namespace and registers the readers, and it must run before the folders are first created so
 * each reader can set up its own folder. generateModels creates the folder layout if needed, loads
 * a base item template, passes each blueprint to the first reader that accepts it and then writes
 * the base item out as the item model JSON. clearCache and generateZipped work on the same
 * folders, and readers reach the shared File fields and baseItem through the getters.
 */
package com.peldalio.modelengine.generator;

import com.google.gson.Gson;
import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.error.ErrorUnknownFormat;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.generator.ModelReader;
import com.peldalio.modelengine.api.generator.itembuilder.BaseItem;
import com.peldalio.modelengine.generator.blockbench.MEBlockbenchReader;
import com.peldalio.modelengine.generator.component.MEBaseItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Lombok;
import net.md_5.bungee.api.ChatColor;

public class MEModelGenerator implements ModelGenerator {

    private String namespace;

    private Gson gson;
    /**
     * Plugin data folder, the root of every other path; it stays null until initFolders runs.
     */
    private File resource;
    private File itemModel;
    private File inputModelFolder;
    private File outputModelFolder;
    private File zippedResourcePack;
    /**
     * Built from the bundled JSON template on each generateModels call and changed by readers
     * while they generate, before it is written to itemModel.
     */
    private MEBaseItem baseItem;

    private final List<ModelReader> readers = new ArrayList<>();

    /**
     * Only init sets this; it reports through isInit whether readers are registered.
     */
    private boolean init = false;

    @Override
    public void init() {
        setNamespace(ModelEngine.core.getConfigManager().namespace);
        gson = new Gson();
        // Readers are tried in the order they are added, so this one is asked before any reader
        // added later through getReaders.
        getReaders().add(new MEBlockbenchReader());

        init = true;
    }

    @Override
    public void generateModels() {
        itemModel = new File(resource, "resource pack/assets/" + "minecraft" + "/models/item/" + ModelEngineAPI.api.getConfigManager().itemName + ".json");

        // On a first run the File fields are still null, so notExist returns true and the whole
        // folder layout is created and filled before any blueprint is read.
        if(notExist(resource, inputModelFolder, outputModelFolder))
            initFolders();

        InputStream resource = ModelEngineAPI.api.getResource("template/" + ModelEngineAPI.api.getConfigManager().itemName + ".json");
        // When no template matches the configured item name, the bundled leather horse armor
        // template is used instead.
        if(resource == null)
            resource = ModelEngineAPI.api.getResource("template/" + "leather_horse_armor" + ".json");

        InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8);

        try {
            baseItem = gson.fromJson(reader, MEBaseItem.class);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        File[] loadModels = inputModelFolder.listFiles();
        if(loadModels == null)
            return;

        // Arrays.asList is backed by the array, so sorting it sorts loadModels in place; the order
        // is by file name and case-sensitive, which fixes the order in which models are generated.
        List<File> modelList = Arrays.asList(loadModels);
        List<File> compartmentModels = new ArrayList<>();
        modelList.sort(NameFileComparator.NAME_COMPARATOR);
        for(File f : modelList) {
            // Subfolders are set aside and handled after every top-level file, each in its own
            // compartment.
            if(f.isDirectory()) {
                compartmentModels.add(f);
                continue;
            }
            boolean check = false;
            String name = FilenameUtils.removeExtension(f.getName()).toLowerCase();
            ModelEngine.sendMessage("");
            ModelEngine.sendMessage(ChatColor.BLUE + "[Model Engine]--Generating " + ChatColor.GOLD + name + ChatColor.BLUE + ".");

            // A reader that accepts the file but throws has its stack trace printed, and the next
            // accepting reader gets a try; the first reader to finish without an exception ends
            // the search.
            for(ModelReader reader1 : getReaders()) {
                if(!reader1.check(f))
                    continue;
                try {
                    reader1.generate(this, f);
                    check = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A file that no reader accepts, or that every accepting reader failed on, is reported
            // through ErrorUnknownFormat.
            if(!check)
                new ErrorUnknownFormat(f.getName()).throwError();
        }

        // Each subfolder starts its models at the next multiple of the compartment size
        for(int i = 0; i < compartmentModels.size(); i++) {
            // With a compartment size of 1000, the first subfolder (i = 0) starts at 1000 and the
            // third (i = 2) at 3000.
            getBaseItem().forceSetData((i + 1) * ModelEngineAPI.api.getConfigManager().compartment);

            File compFold = compartmentModels.get(i);
            File[] loadModels2 = compFold.listFiles();
            if(loadModels2 == null)
                return;

            List<File> modelList2 = Arrays.asList(loadModels2);
            modelList2.sort(NameFileComparator.NAME_COMPARATOR);
            for (File f2 : modelList2) {
                // Only one level of subfolders is read; folders nested inside a subfolder are
                // skipped.
                if(f2.isDirectory())
                    continue;

                boolean check = false;
                String name = FilenameUtils.removeExtension(f2.getName()).toLowerCase();
                ModelEngine.sendMessage("");
                ModelEngine.sendMessage(ChatColor.BLUE + "[Model Engine]--Generating " + ChatColor.GOLD + name + ChatColor.BLUE + ".");

                for (ModelReader reader1 : getReaders()) {
                    if (!reader1.check(f2))
                        continue;
                    try {
                        reader1.generate(this, f2);
                        check = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!check)
                    new ErrorUnknownFormat(f2.getName()).throwError();
            }
        }

        // The base item is written only after every reader has run, so the JSON holds what they
        // added; it is serialized with the core Gson instance, not the gson field.
        try {
            FileWriter writer = new FileWriter(itemModel);
            writer.write(ModelEngine.core.getGson().toJson(baseItem));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ModelEngine.sendMessage("");
    }

    @Override
    public void clearCache() {
        // Deletes only files with the model extension lying directly in the cache folder; a delete
        // that fails is reported in chat and the loop goes on.
        if(notExist(outputModelFolder))
            initFolders();

        File[] loadModels = outputModelFolder.listFiles();
        if(loadModels == null)
            return;

        for(File f : loadModels) {
            if(FilenameUtils.isExtension(f.getName(), "model"))
                if(!f.delete())
                    ModelEngine.sendMessage(ChatColor.RED + "[Model Engine]--Failed to delete cache " + f.getName() + ".");
        }
    }

    @Override
    public void generateZipped() {
        if(notExist(zippedResourcePack))
            initFolders();

        try {
            // The contents of the resource pack folder are zipped, not the folder itself, so
            // entries such as pack.mcmeta sit at the root of the archive.
            File resourcePack = new File(resource, "resource pack");
            FileOutputStream fos = new FileOutputStream(zippedResourcePack);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            File[] files = resourcePack.listFiles();
            if(files == null)
                return;

            for(File f : files) {
                zipFile(f, f.getName(), zipOut);
            }
            zipOut.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    @Override
    public List<ModelReader> getReaders() {
        return readers;
    }

    @Override
    public File getPluginFolder() {
        return resource;
    }

    @Override
    public File getItemModel() {
        return itemModel;
    }

    @Override
    public File getInput() {
        return inputModelFolder;
    }

    @Override
    public File getOutput() {
        return outputModelFolder;
    }

    @Override
    public BaseItem getBaseItem() {
        return baseItem;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    /**
     * Creates each folder only if it is missing, logging a warning when mkdirs fails instead of
     * stopping. The pack icon and pack.mcmeta are copied from bundled resources only when absent,
     * so edited copies stay as they are; a missing bundled resource leaves an empty file.
     */
    private void initFolders() {
        // This field is the data folder itself; generateModels uses a local variable of the same
        // name for the template stream.
        this.resource = ModelEngine.core.getDataFolder();
        if(!this.resource.exists())
            if(!this.resource.mkdirs())
                ModelEngineAPI.log(Level.WARNING, ChatColor.YELLOW + "Something went wrong. Data folder cannot be generated.");

        itemModel = new File(resource, "resource pack/assets/" + "minecraft" + "/models/item/" + ModelEngineAPI.api.getConfigManager().itemName + ".json");
        if(!itemModel.getParentFile().exists())
            if(!itemModel.getParentFile().mkdirs())
                ModelEngineAPI.log(Level.WARNING, ChatColor.YELLOW + "Something went wrong. " + ModelEngineAPI.api.getConfigManager().itemName + " json cannot be generated.");

        File packPng = new File(this.resource, "resource pack/pack.png");
        if(!packPng.exists())
            try (OutputStream out = new FileOutputStream(packPng);
                 InputStream in = ModelEngineAPI.api.getResource("pack.png")) {
                if(in != null)
                    IOUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

        File packMc = new File(this.resource, "resource pack/pack.mcmeta");
        if(!packMc.exists())
            try (OutputStream out = new FileOutputStream(packMc);
                 InputStream in = ModelEngineAPI.api.getResource("pack.mcmeta")) {
                if(in != null)
                    IOUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

        inputModelFolder = new File(this.resource, "blueprints");
        if(!inputModelFolder.exists())
            if(!inputModelFolder.mkdirs())
                ModelEngineAPI.log(Level.WARNING, ChatColor.YELLOW + "Something went wrong. Blueprints folder cannot be generated.");

        outputModelFolder = new File(this.resource, "cache");
        if(!outputModelFolder.exists())
            if(!outputModelFolder.mkdirs())
                ModelEngineAPI.log(Level.WARNING, ChatColor.YELLOW + "Something went wrong. Cache folder cannot be generated.");

        zippedResourcePack = new File(this.resource, "resource pack.zip");

        // Runs after every folder field is set, because each reader gets this generator and can
        // read those paths through the getters.
        for(ModelReader r : readers)
            r.initFolder(this);

        ModelEngine.sendMessage(ChatColor.AQUA + "[Model Engine] Resource Pack generated.");
    }

    /**
     * Returns true when any argument is null or does not exist on disk; the null check comes first
     * so unset fields count as missing and never cause a NullPointerException.
     */
    private boolean notExist(File... files) {
        for(File f : files)
            if(f == null || !f.exists())
                return true;

        return false;
    }

    /**
     * Adds fileToZip under the entry name fileName and recurses into directories, building child
     * names as parent/child. Hidden files and folders are skipped along with everything under
     * them.
     */
    private void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) {
        try {
            if (fileToZip.isHidden()) {
                return;
            }
            if (fileToZip.isDirectory()) {
                // Directory entries must end in a slash for the zip format to mark them as
                // folders.
                if (fileName.endsWith("/")) {
                    zipOut.putNextEntry(new ZipEntry(fileName));
                } else {
                    zipOut.putNextEntry(new ZipEntry(fileName + "/"));
                }
                zipOut.closeEntry();
                File[] children = fileToZip.listFiles();
                if(children == null)
                    return;

                for (File childFile : children) {
                    zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
                }
                return;
            }
            FileInputStream fis = new FileInputStream(fileToZip);
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop copies 1024-byte chunks until then.
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
            fis.close();
        } catch (Throwable t) {
            // The original throwable, IOException included, is rethrown unwrapped and without a
            // checked declaration, so it reaches the IOException catch in generateZipped.
            throw Lombok.sneakyThrow(t);
        }
    }
}
