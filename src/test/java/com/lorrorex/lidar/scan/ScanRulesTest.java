/*
 * Exercises the LIDAR scan's rules in-process: a full scan over walls built block by block, entity
 * hit shapes, scan-mode ray fans, the sensor's calibration formulas, point classes, material
 * reflectance, and the voxel and box geometry used for carving. Config is static and shared, so
 * the first test sets every option it relies on and puts the colour and return modes back when
 * done; the other tests set none of it. Tests that need a Minecraft instance build one only when
 * none exists, so the tests can run in any order.
 */
package com.lorrorex.lidar.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.client.EntityPointStore;
import com.lorrorex.lidar.client.GhostCarve;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The rules the scan rests on, in-process. */
class ScanRulesTest {
    @Test
    void raysCarveGhostsUpToTheirNearestReturnAndReturnModesKeepTheirReturns() {
        // Built only when no instance exists yet, so this works whichever test ran first.
        if (Minecraft.getInstance() == null) new Minecraft(new File("target"));
        ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld")));
        LocalPlayer player = new LocalPlayer(level);
        player.setPos(0.5, 64, 0.5);
        // Every option the scan reads is set here because Config is static and may hold values
        // from another test; range noise of 2 cm is kept for the carve part and set to 0 below.
        Config.maxRange = 48; Config.maxReturnsPerRay = 8; Config.raysPerTick = 64; Config.scanFovDeg = 20;
        Config.rangeAt10PercentBlocks = 96; Config.beamDivergenceDeg = 0; Config.rangeNoiseCm = 2; Config.sensorChannels = 8;
        Config.returnSeparationBlocks = 1; Config.minRangeBlocks = 0; Config.maxEntityPoints = 5000; Config.entityPointSpacing = 0.025;
        Config.setColorMode("intensity");
        // The stone's near face lies on z 6, 5.5 blocks in front of the player at z 0.5.
        wall(level, 6, "stone");
        // Entity points filling a square in the air (z 4.5), and 4 cm before the wall, inside the carve margin.
        EntityPointStore ghosts = new EntityPointStore();
        // Index i gives a 40 by 40 grid at 0.025 spacing, with x from i % 40 and y from i / 40 %
        // 40, spanning x 0.01 to 0.985 and y 65.01 to 65.985; i 0..1599 lie at z 4.5 and i
        // 1600..3199 repeat the square at z 5.96.
        for (int i = 0; i < 3200; i++) {
            ghosts.addAll(List.of(new ScanPoint(new Vec3(i % 40 * 0.025 + 0.01, 65.01 + i / 40 % 40 * 0.025, i < 1600 ? 4.5 : 5.96), 0, level.dimension())));
        }
        ScanEngine.ScanResult scan = ScanEngine.scan(level, player, ScanMode.NORMAL, RandomSource.create(1), 0);
        int carved = GhostCarve.carve(ghosts, scan.sensorOrigin(), scan.carveEnds(), scan.carveEndCount());
        // With the survivors kept in order, the first z 5.96 point sits at index 1600 - carved
        // only when every carved point came from the z 4.5 square; for example, 700 carved puts it
        // at 900.
        assertTrue(carved > 0 && ghosts.size() == 3200 - carved && ghosts.get(1600 - carved).position().z == 5.96, "carved " + carved);

        // Points of 64 rays in modes all, first, last, strongest, dual on a pane (z 3) and on the stone behind it (z 6).
        Config.rangeNoiseCm = 0;
        StringBuilder got = new StringBuilder();
        for (String pane : List.of("glass", "oak_leaves")) {
            // Each pane replaces the previous one in the z 3 column, so the second pass sees
            // leaves, not glass.
            wall(level, 3, pane);
            got.append(pane);
            for (Config.ReturnMode mode : Config.ReturnMode.values()) {
                Config.setReturnMode(mode.name());
                int front = 0, back = 0;
                // Seed 1 is reused so each mode starts its scan from the same random state.
                for (ScanPoint p : ScanEngine.scan(level, player, ScanMode.NORMAL, RandomSource.create(1), 0).points()) {
                    // Front counts points on the pane's near face (z 3) and back counts points on
                    // the stone face (z 6); with noise at 0 both match within 1e-6.
                    front += Math.abs(p.position().z - 3) < 1e-6 ? 1 : 0;
                    back += Math.abs(p.position().z - 6) < 1e-6 ? 1 : 0;
                    int grey = p.colorRgb() & 0xFF; // the intensity colour mode
                    // In intensity mode the colour must be grey (equal R, G and B, that is grey *
                    // 0x010101) and within 1 of intensity8 floored at 8; for example, intensity 3
                    // must show grey 7 to 9.
                    assertTrue(p.colorRgb() == grey * 0x010101 && Math.abs(grey - Math.max(8, p.intensity8())) <= 1, p.toString());
                }
                got.append(' ').append(front).append('/').append(back);
            }
            got.append("; ");
        }
        // Restores distance colour and all returns for whichever test runs next.
        Config.setColorMode("distance");
        Config.setReturnMode("all");
        // The pairs are read in ReturnMode.values() order: glass gives the front only for first
        // and the back only for last, strongest and dual, while leaves give the front for
        // strongest and both faces for dual.
        assertEquals("glass 64/64 64/0 0/64 0/64 0/64; oak_leaves 64/64 64/0 0/64 64/0 64/64; ", got.toString());
    }

    @Test
    void entityShapesMeetRaysFromBelowAndTurnWithTheBody() {
        // A capsule wider than tall is one sphere: a ray from below meets its lower half.
        EntityShape.Hit below = EntityShape.capsuleHit(new Vec3(0, 64, 0), 0.5, 0.6, new Vec3(0, 62, 0), new Vec3(0, 66, 0));
        // The ray runs straight up from y 62, so it meets the bottom of the sphere centred at y
        // 64, and the normal points down.
        assertEquals(new Vec3(0, -1, 0), below.normal());
        // The model box turns with the body (45 degrees here), not with the look (0).
        if (Minecraft.getInstance() == null) new Minecraft(new File("target"));
        LivingEntity zombie = new LivingEntity(EntityType.ZOMBIE, null);
        zombie.setPos(0, 64, 0);
        // Only the body yaw is set and the look stays 0, so a hit that depends on the 45 degrees
        // shows the box follows yBodyRot.
        zombie.yBodyRot = 45;
        // The ray runs along +z at x 0.35 and y 65, crossing the body from z -2 to 2.
        EntityShape.Hit corner = EntityModelShape.hit(zombie, new Vec3(0.35, 65, -2), new Vec3(0.35, 65, 2));
        assertTrue(corner != null && Math.abs(corner.point().z + 0.074) < 0.001, String.valueOf(corner));
    }

    private static void wall(ClientLevel level, int z, String block) {
        // Fills a 17 by 17 sheet (x -8..8, y 56..72) in the block column at z, so the face toward
        // the player lies on the plane z.
        for (int x = -8; x <= 8; x++) for (int y = 56; y <= 72; y++) level.setBlock(new BlockPos(x, y, z), Blocks.byName(block).defaultBlockState(), 3);
    }

    @Test
    void scanModesClampTheirFieldOfViewAndKeepRaysInIt() {
        // Each mode's result for an out-of-range request: WIDE turns 100 into 170, NARROW turns 4
        // into 2 and SPIN turns 10 into 90.
        assertEquals(List.of(170f, 2f, 90f), List.of(ScanMode.WIDE.fovDeg(100), ScanMode.NARROW.fovDeg(4), ScanMode.SPIN.fovDeg(10)));
        for (ScanMode mode : List.of(ScanMode.LINE, ScanMode.NARROW, ScanMode.WIDE)) {
            float fov = mode.fovDeg(60);
            boolean line = mode == ScanMode.LINE; // a fan 1.5 degrees thick whose end rays may jitter half a step out
            // The horizontal limit is half the fov; for LINE, 300 rays have 299 gaps, so fov / 598
            // is half a step of allowed jitter at each end. LINE's vertical limit is half its 1.5
            // degree thickness plus a hair, and each limit adds 1e-9 for rounding.
            double side = fov / 2 + (line ? fov / 598.0 : 0) + 1e-9, up = line ? 0.751 : fov / 2 + 1e-9;
            Set<Long> channels = new HashSet<>();
            List<Vec3> rays = mode.directions(new Vec3(0, 0, 1), RandomSource.create(7), 300, fov, 16, 0, 0);
            for (Vec3 d : rays) {
                // Elevation comes from the unit vector's y; the azimuth below is atan2(x, z),
                // measured from the +z aim.
                double elevation = Math.toDegrees(Math.asin(d.y));
                assertTrue(Math.abs(d.length() - 1) < 1e-9 && Math.abs(Math.toDegrees(Math.atan2(d.x, d.z))) <= side
                        && Math.abs(elevation) <= up, mode + " " + d);
                // Elevations are rounded to millionths of a degree, so all rays on one channel
                // share one key.
                channels.add(Math.round(elevation * 1e6));
            }
            // NARROW and WIDE must use exactly the 16 channels asked for; LINE is not held to a
            // channel count.
            assertEquals(List.of(300, 16), List.of(rays.size(), line ? 16 : channels.size()), mode.name());
        }
        // Spin ignores the aim: 100 rays on 32 channels make 3 whole columns.
        List<Vec3> spin = ScanMode.SPIN.directions(new Vec3(0, 0, 1), RandomSource.create(1), 100, 90, 32, 30, 30);
        // The lists are equal for a different aim and a different seed, so SPIN uses neither.
        assertEquals(spin, ScanMode.SPIN.directions(new Vec3(1, 0, 0), RandomSource.create(2), 100, 90, 32, 30, 30));
        // 100 rays over 32 channels keep only whole columns: 3 * 32 = 96, with the last 4 dropped.
        assertEquals(96, spin.size());
    }

    /**
     * The expected values fit these rules. The detection limit is 0.1 * (range / calibration
     * range)^2, so 200 against 100 gives 0.4, and a zero calibration range gives MAX_VALUE. Energy
     * after a surface is the smaller of the unreflected share and the transmittance, never below
     * 0, so 0.5 with 0.04 and 0.9 gives 0.45, not 0.48. Noise sigma scales by the square root of
     * the ratio but stays between the base 0.01 and six times it.
     */
    @Test
    void sensorModelCalibratesDetectionAndLosses() {
        // detection limit; losses through a surface (at most what it did not reflect), rain and thunder; noise clamp
        assertArrayEquals(new double[] {0.1, 0.4, Double.MAX_VALUE, 0, 0.7, 0.45, 0, 0.01612, 1, 0.03, 0.01, 0.06}, new double[] {
                SensorModel.detectionLimit(96, 96), SensorModel.detectionLimit(200, 100), SensorModel.detectionLimit(1, 0),
                SensorModel.effectiveReflectance(0.5, -0.3, 1), SensorModel.energyAfter(1, 0.3, 0.9),
                SensorModel.energyAfter(0.5, 0.04, 0.9), SensorModel.energyAfter(1, 1.2, 1), SensorModel.extinctionPerBlock(1, true, 1),
                SensorModel.atmosphericTransmission(100, 0), SensorModel.noiseSigmaBlocks(1, 9, 0.01),
                SensorModel.noiseSigmaBlocks(9, 1, 0.01), SensorModel.noiseSigmaBlocks(0, 1, 0.01)}, 1e-12);
        // The raw scan angle maps -1..1 onto 0..30000 with 0 at 15000, and a value just past 1
        // clamps to 30000.
        assertEquals(List.of((short) 0, (short) 15000, (short) 30000), List.of(SensorModel.scanAngleRaw(-1),
                SensorModel.scanAngleRaw(0), SensorModel.scanAngleRaw(1 + 1e-9)));
    }

    /** Each flag wins over every later one; the blocks' tags reach their ASPRS class. */
    @Test
    void classesFollowTheirPrecedence() {
        // The ASPRS class for each first set flag; the ninth entry, 1 (unclassified), is for no
        // flag at all.
        byte[] classes = {9, 10, 21, 5, 5, 3, 2, 6, 1};
        for (int i = 0; i < classes.length; i++) {
            boolean[] f = new boolean[8];
            // Flags i..7 are set, so flag i is the highest-precedence flag present; i = 8 sets
            // none.
            for (int j = i; j < 8; j++) f[j] = true;
            assertEquals(classes[i], PointClassifier.classOf(new PointClassifier.Surface(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7])));
        }
        StringBuilder got = new StringBuilder();
        for (String name : List.of("water", "rail", "snow_block", "oak_leaves", "oak_log", "poppy", "dirt", "stone", "oak_planks", "stone_slab", "glass")) {
            got.append(PointClassifier.classOf(Blocks.byName(name).defaultBlockState())).append(' ');
        }
        // Stone gets 2 like dirt, stone_slab gets 6 like planks, and glass falls through to 1.
        assertEquals("9 10 21 5 5 3 2 2 6 6 1 ", got.toString());
    }

    @Test
    void reflectanceFollowsTheMaterial() {
        // Each row holds reflectance, specular exponent and transmittance for the block name at
        // the same index; leaves expect their map colour's luma times 1.4, and stone its plain
        // luma.
        double[][] expected = {{0.03, 6, 0.35}, {0.5, 1, 0}, {0.04, 6, 0.92}, {luma(MapColor.PLANT) * 1.4, 1, 0.55},
                {luma(MapColor.STONE), 1, 0}, {0.95, 1, 0}, {0.2, 1, 0}};
        String[] names = {"water", "lava", "ice", "oak_leaves", "stone", "white_wool", "rail"};
        for (int i = 0; i < names.length; i++) {
            Reflectance.Target t = Reflectance.of(Blocks.byName(names[i]).defaultBlockState(), null, null);
            assertArrayEquals(expected[i], new double[] {t.reflectance(), t.specularExponent(), t.transmittance()}, 1e-9, names[i]);
        }
    }

    private static double luma(MapColor c) {
        // Gives the Rec. 601 luma of the map colour's 0xRRGGBB value, scaled to 0..1; 0xFFFFFF
        // gives 1.0 and 0x808080 about 0.502.
        return (0.299 * (c.col >> 16 & 255) + 0.587 * (c.col >> 8 & 255) + 0.114 * (c.col & 255)) / 255;
    }

    @Test
    void carvingGeometryWalksCellsInOrderAndBoxTestsAgree() {
        // From (-0.5, 0.5) the slope-0.5 line crosses x 0 at y 0.75, y 1 at x 0.5 and x 1 at y
        // 1.25, giving cells (-1,0), (0,0), (0,1) and (1,1).
        assertEquals("-1,0,0 0,0,0 0,1,0 1,1,0 ", walk(-0.5, 0.5, 1.5, 1.5));
        assertEquals("0,0,0 1,0,0 1,1,0 ", walk(0.5, 0.5, 1.5, 1.5)); // at a corner x steps before y
        assertEquals("0,0,0 1,0,0 ", walk(0.5, 0.5, 1, 0.5)); // an end on a face enters the next cell
        double[] span = new double[2];
        // The segment runs from x 4 to x 0 through the box x 1..2: entry at x 2 is t 0.5 and exit
        // at x 1 is t 0.75 of its length.
        assertTrue(Aabb.segmentSpan(4, 0.5, 0.5, 0, 0.5, 0.5, 1, 0, 0, 2, 1, 1, span));
        assertArrayEquals(new double[] {0.5, 0.75}, span, 1e-6);
        Random random = new Random(5);
        int hits = 0;
        for (int i = 0; i < 5000; i++) {
            double[] s = random.doubles(6, -1, 3).toArray();
            // Over multiples of 3, i % 9 / 3 cycles through 0, 1 and 2, so each axis in turn gets
            // its end equal to its start.
            if (i % 3 == 0) s[3 + i % 9 / 3] = s[i % 9 / 3]; // parallel to a slab now and then
            boolean hit = Aabb.segmentHitsBox(s[0], s[1], s[2], s[3], s[4], s[5], 0, 0, 0, 1, 1, 1);
            assertEquals(hit, Aabb.segmentSpan(s[0], s[1], s[2], s[3], s[4], s[5], 0, 0, 0, 1, 1, 1, span));
            hits += hit ? 1 : 0;
        }
        // Both outcomes must be common, so the two box tests are compared on hits and misses
        // alike.
        assertTrue(hits > 500 && hits < 4500);
    }

    private static String walk(double ax, double ay, double bx, double by) {
        StringBuilder cells = new StringBuilder();
        // Cell size is 1 and z stays at 0.1, keeping every cell in layer 0; the visitor always
        // returns true, because append never gives null.
        VoxelWalk.walk(ax, ay, 0.1, bx, by, 0.1, 1, (x, y, z) -> cells.append(x + "," + y + "," + z + " ") != null);
        return cells.toString();
    }
}
