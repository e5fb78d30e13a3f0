/*
 * Reads and writes one dimension's stains and plant blood to a gzipped file whose path is built
 * from a world key and the dimension id. save and load both do nothing when the key from worldKey
 * is null or no sprite set is given. A file holds a magic number, the version, the sprite style
 * name, the stains written by StainStore, a marker and then the plant blood. load reads them back
 * in that order and stops quietly at the first mismatch. forget removes the files of every
 * dimension under one world key.
 */
package com.brarira.cruor.client;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.client.decal.StainStore;
import com.brarira.cruor.client.sim.PlantBlood;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Saves and loads the stains and plant blood of a world.
 *
 * One gzipped file per dimension, under the game directory's cruor/stains
 * folder. A single-player world is keyed by its folder rather than its display
 * name, so two worlds sharing a name never read each other's stains; a server
 * is keyed by its address.
 */
final class StainSaves {

    private StainSaves() {
    }

    private static final int MAGIC = 0x43525552; // "CRUR"
    private static final int VERSION = 1;

    /** "PLNT": marks the plant blood, which follows the stains in a file. */
    private static final int PLANTS = 0x504C4E54;

    /**
     * What names this world, or null when there is nothing to save against.
     */
    static String worldKey(Minecraft mc) {
        IntegratedServer server = mc.m_91092_();
        if (server != null) {
            // Normalized first so that a path ending in . or .. still names the save folder; a
            // path with no file name gives no key.
            var folder = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName();
            return folder == null ? null : "world_" + clean(folder.toString());
        }
        ServerData remote = mc.m_91089_();
        // Without an integrated server or usable server data, there is no key and nothing is
        // saved.
        return remote == null || remote.f_105363_ == null ? null : "server_" + clean(remote.f_105363_);
    }

    static void save(StainStore stains, PlantBlood plants, String world, ResourceLocation dimension, StainSprites.Set sprites, long now) {
        if (world == null || sprites == null) {
            return;
        }
        Path file = file(world, dimension);
        try {
            Files.createDirectories(file.getParent());
            // Checked before writing, so a world whose stains are all gone also loses its old
            // file.
            if (stains.count() == 0 && plants.count() == 0) {
                // Nothing to keep, so no file.
                Files.deleteIfExists(file);
                return;
            }
            // Written to a sibling .tmp file that is moved over the real one only after the stream
            // has closed, so a failed write leaves the previous save whole.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(temporary))))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // The sprite style comes before the stains: a file saved under
                // another style is not loaded.
                out.writeUTF(sprites.style.name());
                stains.save(out, sprites, now);
                out.writeInt(PLANTS);
                plants.save(out, now);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Failures are only logged; the caller is not told that the save failed.
            Cruor.LOGGER.warn("Couldn't save stains to {}: {}", file, e.getMessage());
        }
    }

    static void load(StainStore stains, PlantBlood plants, String world, ResourceLocation dimension, StainSprites.Set sprites, long now) {
        if (world == null || sprites == null) {
            return;
        }
        Path file = file(world, dimension);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            // The version is read only when the magic number matches.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                // Not a stain file, or one of another version.
                return;
            }
            if (!in.readUTF().equals(sprites.style.name())) {
                // Saved under another sprite style, whose stains would decode to
                // the wrong sprites; the world loads bare instead.
                return;
            }
            int loaded = stains.load(in, sprites, now);
            try {
                // Any other int after the stains skips the plant blood and keeps the stains
                // already loaded.
                if (in.readInt() == PLANTS) {
                    plants.load(in, now);
                }
            } catch (EOFException ignored) {
                // A file without plant blood still loads its stains.
            }
            Cruor.LOGGER.debug("Loaded {} stains from {}", loaded, file);
        } catch (IOException e) {
            // Read errors, such as a file that is not gzip, are logged and the world loads without
            // them.
            Cruor.LOGGER.warn("Couldn't load stains from {}: {}", file, e.getMessage());
        }
    }

    /** Deletes the stain files of every dimension of a world. */
    static void forget(String world) {
        // Only files directly in the world's folder are deleted; a non-empty subfolder makes
        // deleteIfExists throw, and the catch logs it.
        Path folder = Minecraft.m_91087_().f_91069_.toPath().resolve("cruor").resolve("stains").resolve(world);
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // The try closes the stream, which releases the directory listing.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            Cruor.LOGGER.warn("Couldn't forget the stains in {}: {}", folder, e.getMessage());
        }
    }

    /** Where the save lives, under the game directory with the rest of what Cruor keeps. */
    private static Path file(String world, ResourceLocation dimension) {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("cruor").resolve("stains")
                .resolve(world).resolve(clean(dimension.m_135827_() + "_" + dimension.m_135815_()) + ".dat");
    }

    /** Keeps a folder's name to what a file system honours everywhere. */
    private static String clean(String name) {
        // Lower-cases with the root locale, then turns every character outside a-z, 0-9, dot,
        // underscore and hyphen into an underscore, so "My World!" becomes my_world_.
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
