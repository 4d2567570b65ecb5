package com.lorrorex.lidar.export;

import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.client.EntityPointStore;
import com.lorrorex.lidar.client.LidarClient;
import com.lorrorex.lidar.client.PointCloudStore;
import com.lorrorex.lidar.scan.ScanPoint;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Writes the accumulated cloud of the dimension the player stands in into the {@code game}/
 * {@code lidar/export} folder, in the format chosen by {@link Config#exportFormat()}.
 *
 * <p>Axis handling. Minecraft keeps height in y; LAS and PLY viewers read the third coordinate as
 * height, so the writers swap y and z: Minecraft x, z and y become the first, second and third
 * axis.
 */
public final class CloudExport {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Second resolution only: the stamp goes into file names, so two exports within the same
     * second get the same name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Number of distinct 8-bit intensity values. */
    static final int INTENSITY_DYNAMIC_RANGE = 256;

    /** Multiplier that widens an 8-bit intensity to the 16-bit field of the formats. */
    static final int INTENSITY_SCALE = 256;

    /** records come from one scanner, so one source id serves the whole file. */
    static final int POINT_SOURCE_ID = 1;

    /** One exported cloud: where it landed and how big the scan was. */
    public record Result(
            List<Path> files, long points, long bytes, long millis) {}

    /** Consumes one point in Minecraft world space. */
    @FunctionalInterface
    interface PointSink {
        void accept(
                double minecraftX,
                double minecraftY,
                double minecraftZ,
                int colourRgb,
                int intensity8,
                byte classification,
                short scanAngleRaw)
                throws IOException;
    }

    /**
     * Maps Minecraft world coordinates into LAS axes: x and z stay on the horizontal plane,
     * the height y goes into the vertical slot.
     */
    static double[] toLasAxes(double minecraftX, double minecraftY, double minecraftZ) {
        // Only the y/z swap, no scaling: Minecraft (10, 64, -5) becomes (10, -5, 64).
        return new double[] {minecraftX, minecraftZ, minecraftY};
    }

    private CloudExport() {}

    /**
     * Calls the sink for every point of one dimension, store points first and entity points
     * after them.
     */
    static void forEachPoint(ResourceKey<Level> dimension, PointSink sink) throws IOException {
        PointCloudStore store = LidarClient.STORE;
        // Walks the sequence window from oldest to end and skips dead entries and points of other
        // dimensions.
        for (long seq = store.oldestSeq(); seq < store.endSeq(); seq++) {
            if (store.alive(seq) && store.dimension(seq).equals(dimension)) {
                sink.accept(
                        store.x(seq),
                        store.y(seq),
                        store.z(seq),
                        store.color(seq),
                        store.intensity8(seq),
                        store.classification(seq),
                        store.scanAngleRaw(seq));
            }
        }

        // Entity points come after the store points. The writers do not depend on that order, only
        // on the total matching the bounds pass.
        EntityPointStore entityStore = LidarClient.ENTITY_STORE;
        for (int i = 0; i < entityStore.size(); i++) {
            ScanPoint point = entityStore.get(i);
            if (point.dimension().equals(dimension)) {
                sink.accept(
                        point.position().x,
                        point.position().y,
                        point.position().z,
                        point.colorRgb(),
                        point.intensity8(),
                        point.classification(),
                        point.scanAngleRaw());
            }
        }
    }

    /** Bounds and point count of one dimension's cloud, gathered in a pass before writing. */
    static final class Bounds implements PointSink {
        long count;

        /**
         * The max fields start at -Double.MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is
         * the smallest positive double. On an empty cloud the bounds stay inverted with count 0,
         * which export rejects.
         */
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        /** points whose coordinates are not finite and therefore cannot enter any bounds. */
        long nonFinite;

        @Override
        public void accept(
                double minecraftX,
                double minecraftY,
                double minecraftZ,
                int colourRgb,
                int intensity8,
                byte classification,
                short scanAngleRaw) {
            if (!Double.isFinite(minecraftX)
                    || !Double.isFinite(minecraftY)
                    || !Double.isFinite(minecraftZ)) {
                // NaN or infinity would break the bounds arithmetic and the header built from it
                nonFinite++;
                return;
            }
            // Bounds are kept in LAS axes so the header can take them unchanged.
            double[] las = toLasAxes(minecraftX, minecraftY, minecraftZ);
            minX = Math.min(minX, las[0]);
            minY = Math.min(minY, las[1]);
            minZ = Math.min(minZ, las[2]);
            maxX = Math.max(maxX, las[0]);
            maxY = Math.max(maxY, las[1]);
            maxZ = Math.max(maxZ, las[2]);
            count++;
        }
    }

    /**
     * Exports the client player's dimension and returns what it wrote. Throws before any file
     * exists when the cloud holds nothing or holds a non-finite point.
     */
    public static Result exportCurrentDimension() throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            throw new IOException("lidar: no world is loaded");
        }
        ResourceKey<Level> dimension = level.dimension();

        // One pass for the count and bounds the header must declare before the first point.
        Bounds bounds = new Bounds();
        // The writers later promise bounds.count, so their own pass must visit the same points. If
        // the stores change in between, close() reports the mismatch.
        forEachPoint(dimension, bounds);
        if (bounds.nonFinite > 0) {
            throw new IOException(
                    "lidar: "
                            + bounds.nonFinite
                            + " points have a coordinate that is not a finite number and cannot"
                            + " be written");
        }
        if (bounds.count == 0) {
            throw new IOException("lidar: the cloud holds no points of this dimension");
        }

        Config.ExportFormat format = Config.exportFormat();
        // A format that is neither PLY nor LAS fails both tests and produces both files.
        boolean wantLas = format != Config.ExportFormat.PLY;
        boolean wantPly = format != Config.ExportFormat.LAS;

        // The timing covers only the writing passes, not the bounds pass above.
        long started = System.nanoTime();
        List<Path> files = new ArrayList<>(2);
        if (wantLas) {
            // Game time is in ticks at 20 per second, so 72000 ticks give 3600.0 s. Every point in
            // the file carries this one time.
            files.add(writeLas(dimension, bounds, level.getGameTime() / 20.0));
        }
        if (wantPly) {
            files.add(writePly(dimension, bounds.count));
        }
        long millis = (System.nanoTime() - started) / 1_000_000L;

        long bytes = 0;
        for (Path file : files) {
            // When both formats are written, the result reports their combined size.
            bytes += Files.size(file);
        }

        LOG.info(
                "lidar: exported {} points to {} ({} bytes, {} ms)",
                bounds.count,
                files,
                bytes,
                millis);
        return new Result(files, bounds.count, bytes, millis);
    }

    private static Path writeLas(ResourceKey<Level> dimension, Bounds bounds, double timeSeconds)
            throws IOException {
        // LAS encodes coordinates as int32 at a fixed scale from the offset, so a cloud spanning
        // more than that range cannot be stored; say so before any file is created.
        if (!LasWriter.representable(bounds.maxX, bounds.minX)
                || !LasWriter.representable(bounds.maxY, bounds.minY)
                || !LasWriter.representable(bounds.maxZ, bounds.minZ)) {
            // With the minimum as offset only the upper end can overflow. The limit is about 2^31
            // / 1024 = 2,097,152 blocks per axis.
            throw new IOException(
                    "lidar: the cloud spans more than a LAS integer can hold at scale "
                            + LasWriter.COORDINATE_SCALE
                            + ", span "
                            + (bounds.maxX - bounds.minX)
                            + " by "
                            + (bounds.maxY - bounds.minY)
                            + " by "
                            + (bounds.maxZ - bounds.minZ)
                            + " blocks");
        }

        Path file = targetFile(dimension, "las");
        Files.createDirectories(file.getParent());

        // The writer is declared after the stream, so it closes first. Its count check and flush
        // run while the stream is still open.
        try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(file), 1 << 16);
                LasWriter writer =
                        new LasWriter(
                                stream,
                                bounds.count,
                                bounds.minX,
                                bounds.minY,
                                bounds.minZ,
                                bounds.maxX,
                                bounds.maxY,
                                bounds.maxZ)) {
            forEachPoint(
                    dimension,
                    (x, y, z, colour, intensity8, classification, scanAngleRaw) -> {
                        double[] las = toLasAxes(x, y, z);
                        // Colour is packed 0xRRGGBB, so 0x80FF00 gives red 128, which becomes
                        // 32896. Every point is return 1 of 1.
                        writer.writePoint(
                                las[0],
                                las[1],
                                las[2],
                                LasWriter.channelTo16Bit((colour >> 16) & 0xFF),
                                LasWriter.channelTo16Bit((colour >> 8) & 0xFF),
                                LasWriter.channelTo16Bit(colour & 0xFF),
                                intensity8 * INTENSITY_SCALE,
                                classification,
                                1,
                                1,
                                timeSeconds,
                                POINT_SOURCE_ID,
                                scanAngleRaw);
                    });
        }
        return file;
    }

    private static Path writePly(ResourceKey<Level> dimension, long count) throws IOException {
        Path file = targetFile(dimension, "ply");
        Files.createDirectories(file.getParent());

        try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(file), 1 << 16);
                PlyWriter writer = new PlyWriter(stream, count)) {
            forEachPoint(
                    dimension,
                    (x, y, z, colour, intensity8, classification, scanAngleRaw) -> {
                        // PLY gets the same axis swap but keeps full double coordinates and 8-bit
                        // colour, so no span check is needed.
                        double[] axes = toLasAxes(x, y, z);
                        writer.writePoint(
                                axes[0],
                                axes[1],
                                axes[2],
                                (colour >> 16) & 0xFF,
                                (colour >> 8) & 0xFF,
                                colour & 0xFF,
                                intensity8 * INTENSITY_SCALE,
                                classification,
                                scanAngleRaw);
                    });
        }
        return file;
    }

    /**
     * Builds a fresh timestamped name, so a new export does not overwrite an earlier one.
     */
    private static Path targetFile(ResourceKey<Level> dimension, String extension) {
        // Any character outside the class becomes "_", so "minecraft:overworld" becomes
        // "minecraft_overworld".
        String name = dimension.identifier().toString().replaceAll("[^A-Za-z0-9_.-]", "_");
        String file = name + "-" + LocalDateTime.now().format(STAMP) + "." + extension;
        return Minecraft.getInstance()
                .gameDirectory
                .toPath()
                .resolve("lidar")
                .resolve("export")
                .resolve(file);
    }

    /** Human-readable result. */
    public static Component describe(Result result) {
        StringBuilder names = new StringBuilder();
        for (Path file : result.files()) {
            // Names are joined with ", " and no separator comes before the first.
            if (names.length() > 0) names.append(", ");
            names.append(file.getFileName().toString());
        }
        return Component.translatable(
                "hud.lidar.export.done", result.points(), names.toString(), result.millis());
    }
}
