package com.lorrorex.lidar.client;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.scan.ScanPoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Keeps the point cloud per world in {@code <game dir>/lidar/<world>.lidar}: written on leaving a
 * world, read back on joining it again.
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class PointCloudSave {
    private static final Logger LOG = LogUtils.getLogger();

    /** "LIDR": the first four bytes of every save file. */
    private static final int MAGIC = 0x4C494452;
    private static final int VERSION = 1;

    private PointCloudSave() {}

    /** Whether the world now joined has a saved cloud file. */
    public static boolean hasStoredCloud() {
        Path file = file();
        return file != null && Files.isRegularFile(file);
    }

    /**
     * Takes the saved file of the world now joined out of use by renaming it, so it is kept but not
     * restored. Returns the new path, or null when there was no file.
     */
    public static Path discardStored() {
        if (!hasStoredCloud()) {
            return null;
        }
        Path file = file();
        Path kept = file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".cleared");
        try {
            return Files.move(file, kept);
        } catch (IOException error) {
            LOG.warn("lidar: could not set the saved cloud {} aside", file, error);
            return null;
        }
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Path file = file();
        // An empty cloud writes no file, so a cleared cloud is not offered for clearing again.
        if (Config.savePointCloud && file != null && LidarClient.STORE.livePoints() > 0) {
            try {
                write(LidarClient.STORE, file);
            } catch (IOException error) {
                LOG.warn("lidar: could not save the point cloud to {}", file, error);
            }
        }
        // Saved or not, the next world starts from its own cloud.
        LidarClient.STORE.clear();
        LidarClient.ENTITY_STORE.clear();
        CloudInvalidation.clear();
        MapScanner.stop();
    }

    @SubscribeEvent
    static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        if (Config.savePointCloud && hasStoredCloud()) {
            read(LidarClient.STORE, file());
        }
    }

    /** The save file of the world now joined: the singleplayer save's name or the server's address. */
    private static Path file() {
        Minecraft mc = Minecraft.getInstance();
        String world = mc.getSingleplayerServer() != null
                ? mc.getSingleplayerServer().getWorldData().getLevelName()
                : mc.getCurrentServer() != null ? mc.getCurrentServer().ip : null;
        if (world == null) {
            return null;
        }
        return mc.gameDirectory.toPath().resolve("lidar")
                .resolve(world.replaceAll("[^A-Za-z0-9_.-]", "_") + ".lidar");
    }

    static void write(PointCloudStore store, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        List<String> dimensions = new ArrayList<>();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(store.livePoints());
            for (long seq = store.oldestSeq(); seq < store.endSeq(); seq++) {
                if (!store.alive(seq)) {
                    continue;
                }
                String dimension = store.dimension(seq).identifier().toString();
                int index = dimensions.indexOf(dimension);
                // A dimension is written in full the first time; later points name its index.
                out.writeShort(index < 0 ? dimensions.size() : index);
                if (index < 0) {
                    dimensions.add(dimension);
                    out.writeUTF(dimension);
                }
                out.writeDouble(store.x(seq));
                out.writeDouble(store.y(seq));
                out.writeDouble(store.z(seq));
                out.writeInt(store.color(seq));
                out.writeByte(store.intensity8(seq));
                out.writeByte(store.classification(seq));
                out.writeShort(store.scanAngleRaw(seq));
                out.writeByte(store.level(seq));
            }
        }
    }

    /** Restores the file's points into the store; a damaged or truncated file is logged and left alone. */
    static int read(PointCloudStore store, Path file) {
        List<ScanPoint> points = new ArrayList<>();
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        byte[] levels;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("not a point cloud file of version " + VERSION);
            }
            int count = in.readInt();
            levels = new byte[Math.max(count, 0)];
            for (int i = 0; i < count; i++) {
                int index = in.readUnsignedShort();
                if (index == dimensions.size()) {
                    dimensions.add(ResourceKey.create(Registries.DIMENSION, Identifier.parse(in.readUTF())));
                } else if (index > dimensions.size()) {
                    throw new IOException("dimension index " + index + " out of order");
                }
                Vec3 position = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
                int color = in.readInt();
                int intensity = in.readUnsignedByte();
                byte classification = in.readByte();
                short scanAngle = in.readShort();
                levels[i] = in.readByte();
                if (levels[i] < PointCloudStore.MIN_LEVEL || levels[i] > PointCloudStore.MAX_LEVEL) {
                    throw new IOException("level " + levels[i] + " out of range");
                }
                points.add(new ScanPoint(position, color, dimensions.get(index), intensity, classification, scanAngle));
            }
        } catch (IOException | RuntimeException error) {
            LOG.warn("lidar: the saved point cloud {} is damaged and was not loaded", file, error);
            return 0;
        }
        return store.restore(points, levels);
    }
}
