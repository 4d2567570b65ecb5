package com.lorrorex.lidar.client;

import static com.lorrorex.lidar.client.PointCloudRenderer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.scan.ScanPoint;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Rules the renderer, the point store and the entity carving rest on. */
class CloudRulesTest {
    private static final ResourceKey<Level> OVERWORLD = dimension("overworld"), NETHER = dimension("the_nether");

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:" + path));
    }

    private static ScanPoint at(double x, double y, double z) {
        return new ScanPoint(new Vec3(x, y, z), 0x808080, OVERWORLD);
    }

    @Test
    void rendererTiersSegmentsAndLoadingEpisodes() {
        assertEquals(List.of(Tier.PARTICLES, false, true, false),
            List.of(chooseTier(false, false), needsFullRebuild(Tier.UNKNOWN, Tier.PLAIN),
                needsFullRebuild(Tier.DEPTH_CUES, Tier.PLAIN), needsFullRebuild(Tier.PLAIN, Tier.PLAIN)));
        // Segments of 32768 slots, the last one partial; a sequence maps through its ring slot.
        assertEquals(List.of(0, 1, 2, 3, 0, 1), List.of(segmentCount(0), segmentCount(32768), segmentCount(32769),
            segmentOf(99_999, 100_000), segmentOf(100_000, 100_000), segmentOf(250_000, 100_000)));
        // An episode starts above 8 stale segments and runs until none is stale, rebuilding at burst rate.
        assertEquals(List.of(false, true, true, false, 32, 2), List.of(episodeAfter(false, 8), episodeAfter(false, 9),
            episodeAfter(true, 1), episodeAfter(true, 0), rebuildBudget(true), rebuildBudget(false)));
        assertEquals(List.of(62, 0, 100, 100), List.of(loadedPercent(3, 8), loadedPercent(8, 8), loadedPercent(0, 8), loadedPercent(0, 0)));
        assertEquals(List.of(true, false, true, false), List.of(dueForRebuild(0, -1, true), dueForRebuild(11, 10, true),
            dueForRebuild(12, 10, true), dueForRebuild(12, -1, false)));
    }

    @Test
    void storeThinsByCellLevelAndDimensionKeepsTheNewestAndSweepsChangedBlocks() {
        Config.maxStoredPoints = 100;
        Config.pointSpacing = 0.5;
        Config.spacingReferenceBlocks = 16;
        Vec3 eye = new Vec3(0, 64, 0);
        assertEquals(List.of(0, 2, -2, 3), List.of(PointCloudStore.levelFor(at(16, 64, 0), eye),
            PointCloudStore.levelFor(at(64, 64, 0), eye), PointCloudStore.levelFor(at(0.1, 64, 0), eye),
            PointCloudStore.levelFor(at(1000, 64, 0), eye)));

        PointCloudStore store = new PointCloudStore();
        // Same cell twice: the second is thinned away; another level or another dimension is a cell of its own.
        ScanPoint a = at(16.1, 64.1, 0.1);
        assertEquals(List.of(1, 1, 1), List.of(store.addAll(List.of(a, at(16.2, 64.2, 0.2)), 0, eye),
            store.addAll(List.of(a), 0, new Vec3(0, 64, 60)), store.addAll(List.of(at(20.1, 64.1, 0.1)), 0, eye)));
        // A changed block evicts only its points inside the range, and frees their cells for a rescan.
        LongOpenHashSet changed = new LongOpenHashSet(new long[] {PointCloudStore.blockKeyOf(16.1, 64.1, 0.1)});
        assertEquals(List.of(0, 2, 1, 1, 1), List.of(store.invalidateRange(changed, 2, 99), store.invalidateRange(changed, -5, 99),
            store.livePoints(), store.addAll(List.of(a), 1, eye), store.addAll(List.of(new ScanPoint(a.position(), 1, NETHER)), 1, eye)));

        // Full, the ring overwrites its oldest points and frees their cells; a smaller capacity keeps the newest.
        Config.maxStoredPoints = 3;
        store = new PointCloudStore();
        assertEquals(4, store.addAll(List.of(at(1, 64, 1), at(2, 64, 1), at(3, 64, 1), at(4, 64, 1)), 0));
        assertEquals(List.of(3, 2.0, 1, 0), List.of(store.size(), Math.floor(store.x(store.oldestSeq())),
            store.addAll(List.of(at(1, 64, 1)), 0), store.addAll(List.of(at(3, 64, 1)), 0)));
        Config.maxStoredPoints = 2;
        store.addAll(List.of(), 0);
        assertEquals(List.of(2, 4.0), List.of(store.size(), Math.floor(store.x(store.oldestSeq()))));

        // Stored just below a cell border, a point keeps the cell its packed position falls in, and frees it when swept.
        Config.pointSpacing = 0.3;
        ScanPoint border = at(0.2999, 64.1, 0.1);
        store = new PointCloudStore();
        assertEquals(List.of(1, 1, 1), List.of(store.addAll(List.of(border), 0), store.invalidateRange(
            new LongOpenHashSet(new long[] {PointCloudStore.blockKeyOf(0.2999, 64.1, 0.1)}), 0, 9), store.addAll(List.of(border), 0)));
    }

    @Test
    void entityPointsAreCarvedOnlyInTheFineCellsARayCrosses() {
        Config.entityPointSpacing = 0.25;
        Config.maxEntityPoints = 3;
        EntityPointStore store = new EntityPointStore();
        ScanPoint onRay = at(0.55, 64.55, 5.05), sameBlockOffRay = at(0.95, 64.95, 5.05), pastTheEnd = at(0.55, 64.55, 12);
        assertEquals(3, store.addAll(List.of(onRay, sameBlockOffRay, onRay, pastTheEnd)));
        assertEquals(1, GhostCarve.carve(store, new Vec3(0.55, 64.55, 0.5), new double[] {0.55, 64.55, 10, 9, 9, 9}, 1));
        assertEquals(List.of(sameBlockOffRay, pastTheEnd), List.of(store.get(0), store.get(1)));
        // The carved cell takes a point again; the full store then drops its oldest, freeing that cell.
        assertEquals(List.of(2, 1), List.of(store.addAll(List.of(onRay, at(3.5, 70, 3.5))), store.addAll(List.of(sameBlockOffRay))));
    }
}
