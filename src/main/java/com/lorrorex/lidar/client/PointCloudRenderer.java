package com.lorrorex.lidar.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.LidarMod;
import com.lorrorex.lidar.scan.ScanPoint;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * Draws the cloud on the GPU.
 *
 * The store's ring is split into segments of SEGMENT_POINTS slots. Each segment owns a vertex
 * buffer of its live points, drawn with point topology, and is rebuilt only when marked stale.
 *
 * ENTITY points live in a separate buffer that is rebuilt from scratch on a timer.
 *
 * Builds on the render thread in the level-render stage. Any failure flips {@link #failed} for the
 * session and the particle renderer takes over.
 *
 * Three tiers, chosen at runtime by which pipelines compile (mod shader > vanilla points >
 * particles).
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class PointCloudRenderer {

    private static final Logger LOG = LogUtils.getLogger();
    private static final Identifier PASS_NAME = Identifier.fromNamespaceAndPath("lidar", "points");

    /** Usage flags for the segment and entity vertex buffers. */
    private static final int VERTEX_USAGE = 40;

    /** Points per segment buffer. Each is one draw a frame. */
    private static final int SEGMENT_POINTS = 1 << 15;

    /** Segments rebuilt per background pass outside a loading episode. */
    private static final int SEGMENTS_PER_TICK = 2;

    /** While more than this many segments are stale a loading episode starts and rebuilds run at
     * burst rate. */
    private static final int BURST_THRESHOLD_SEGMENTS = 8;

    private static final int SEGMENTS_PER_TICK_BURST = 32;

    /** Re-anchor the floating origin past this distance from it. Vertex positions are floats, so
     * they are stored relative to the anchor to keep them small. */
    private static final double ANCHOR_RESET_DISTANCE = 4096.0;

    /** Feedback-pattern lifetime in ticks. */
    private static final int FEEDBACK_LIFETIME_TICKS = 10;

    private static final Matrix4f IDENTITY_TEXTURE_MATRIX = new Matrix4f();

    /** Bounds of the point size in pixels. */
    private static final float MIN_POINT_PIXELS = 2.5f;
    private static final float MAX_POINT_PIXELS = 16.0f;

    /** Feedback-pattern lifetime in ticks. */
    public static int feedbackLifetimeTicks() {
        return FEEDBACK_LIFETIME_TICKS;
    }

    /**
     * Whether a stale segment is due for another background rebuild: never more often than every
     * two ticks. Rebuild cost per pass is bounded by the rebuild budget.
     */
    static boolean dueForRebuild(long now, long lastBuild, boolean isStale) {
        // A negative lastBuild means never built. Built at tick 10, a segment is due again from
        // tick 12.
        return isStale && (lastBuild < 0 || now - lastBuild >= 2);
    }

    /** Segments covering a ring of the given capacity. */
    static int segmentCount(int capacity) {
        // Rounds up, so a partial last segment still gets a buffer. Capacity 100000 gives 4
        // segments.
        return capacity <= 0 ? 0 : (capacity + SEGMENT_POINTS - 1) / SEGMENT_POINTS;
    }

    /** Which segment a sequence's slot lives in. Relies on segments being SEGMENT_POINTS slots
     * contiguous in sequence. */
    static int segmentOf(long seq, int capacity) {
        // Capacity must be positive, or the modulo throws ArithmeticException, and a negative seq
        // would give a negative segment. With capacity 100000, seq 250000 is slot 50000, which is
        // segment 1.
        return (int) ((seq % capacity) / SEGMENT_POINTS);
    }

    /** Footprint of one scan point in world blocks: pointSpacing when set, pointSize otherwise. */
    static float pointFootprintBlocks() {
        // A non-positive pointSpacing falls back to pointSize.
        double spacing = Config.pointSpacing > 0 ? Config.pointSpacing : Config.pointSize;
        return (float) spacing;
    }

    /**
     * Footprint of one camera-gated ENTITY point in world blocks: entityPointSpacing when set, scan
     * pointSpacing otherwise, and pointSize when neither is set.
     */
    static float entityFootprintBlocks() {
        double spacing = Config.entityPointSpacing > 0 ? Config.entityPointSpacing : Config.pointSpacing;
        return (float) (spacing > 0 ? spacing : Config.pointSize);
    }

    /** Entity points currently resident in the entity buffer, for the overlay. */
    public static int bufferedEntityPoints() {
        return entityBuffer == null ? 0 : entityBufferPoints;
    }

    /** World points currently resident in the segment buffers. */
    public static int bufferedPoints() {
        int total = 0;
        for (int i = 0; i < segmentPoints.length; i++) {
            // A segment without a buffer contributes nothing, whatever its stored count.
            if (buffers[i] != null) total += segmentPoints[i];
        }
        return total;
    }

    public enum Tier { UNKNOWN, DEPTH_CUES, PLAIN, PARTICLES }

    private static GpuBuffer entityBuffer;
    private static int entityBufferPoints;
    private static long lastEntityBuildTick = -1;
    private static GpuBuffer[] buffers = new GpuBuffer[0];
    private static int[] segmentPoints = new int[0];
    private static boolean[] segmentStale = new boolean[0];
    // A loading episode lasts while the ring catches up on many stale segments; it is what the
    // overlay bar shows.
    private static boolean loadingEpisode;
    // Round-robin cursor of the background rebuild.
    private static int nextSegment;
    private static Vec3 anchor = Vec3.ZERO;
    private static ResourceKey<Level> bufferDimension;
    private static long lastUpdateTick = -1;
    private static long lastBackgroundTick = -1;
    private static boolean failed;
    private static boolean buildLogged;
    private static boolean edlFailed;
    private static Tier tier = Tier.UNKNOWN;

    /** Factor from the edlStrength setting to the shader's EDL strength. */
    private static final float EDL_SCALE = 10.0f;

    /** Fixed param block for the edl pass: {EDL_strength, EDL_radius_px, unused, unused}. */
    static Vector4f edlParams() {
        // Example: edlStrength 0.1 gives a shader strength of 1.0.
        return new Vector4f((float) (EDL_SCALE * Config.edlStrength), (float) Config.edlRadiusPixels, 0, 0);
    }

    /** The vanilla tier carries the point size per vertex as a line width. */
    static VertexFormat vertexFormat() {
        return tier == Tier.PLAIN ? DefaultVertexFormat.POSITION_COLOR_LINE_WIDTH : DefaultVertexFormat.POSITION_COLOR;
    }

    /**
     * Point-size uniform for the shader tier: {extinction, minBrightness, min pixel size, signed max
     * pixel size}. The sign of the last component carries Config.roundPoints.
     */
    static Vector4f depthCueParams() {
        double falloff = Config.depthCueFalloffBlocks;
        // Zero when the falloff is unset or non-positive, which avoids dividing by zero. A falloff
        // of 64 gives 0.015625.
        float extinction = falloff > 0 ? (float) (1.0 / falloff) : 0.0f;
        float minBrightness = (float) Config.depthCueMinBrightness;
        float shape = Config.roundPoints ? 1.0f : -1.0f;
        // In both fixed cases the min and the absolute max are equal, so the size does not change
        // with distance.
        if (Config.pointPixelSize > 0) {
            float fixed = (float) Config.pointPixelSize;
            return new Vector4f(extinction, minBrightness, fixed, fixed * shape);
        }
        if (!Config.scalePointsWithDistance) {
            float fixed = fixedPixelSize();
            return new Vector4f(extinction, minBrightness, fixed, fixed * shape);
        }
        return new Vector4f(extinction, minBrightness, MIN_POINT_PIXELS, MAX_POINT_PIXELS * shape);
    }

    /** Pixel size of the beam divergence at the current field of view and window height. */
    static float fixedPixelSize() {
        Minecraft mc = Minecraft.getInstance();
        double fovDeg = mc.options.fov().get();
        int heightPx = mc.getWindow().getHeight();
        if (fovDeg > 0 && heightPx > 0) {
            // Example: 0.5° divergence at a 70° field of view and a height of 1080 gives about 7.7
            // pixels, kept within 2.5 to 16.
            double pixels = Config.beamDivergenceDeg / fovDeg * heightPx;
            return (float) Math.min(Math.max(pixels, MIN_POINT_PIXELS), MAX_POINT_PIXELS);
        }
        // The fallback of 2.0 is returned without clamping.
        return 2.0f;
    }

    private static final class PointsPass implements FramePassManager.PassDefinition {

        private Lazy<RenderTarget> mainTarget;

        @Override
        public void extracts(final LevelTargetBundle targets, final FramePass pass, final DeltaTracker timer) {
            // Declaring read and write and handing the returned handle back through targets.main
            // lets later passes that use main see this pass's output.
            ResourceHandle<RenderTarget> main = pass.readsAndWrites(targets.main);
            targets.main = main;
            // Resolved lazily, because the handle only yields its target once the pass executes.
            this.mainTarget = Lazy.of(main::get);
        }

        @Override
        public void executes(final LevelRenderState levelState) {
            if (!active()) return;

            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            ClientLevel level = mc.level;
            if (player == null || level == null) return;

            try {
                // The tier is chosen before the buffers are built, so they get its vertex format.
                selectTier();
                long now = level.getGameTime();
                // executes() runs every frame, but the buffers are updated at most once per game
                // tick. Setting lastUpdateTick to -1 forces the next frame to update.
                if (now != lastUpdateTick) {
                    update(level, player);
                    lastUpdateTick = now;
                }
                if (buffers.length > 0 || entityBuffer != null) {
                    draw(levelState, mainTarget.get());
                    drawEdl(mainTarget.get());
                }
            } catch (Throwable error) {
                fail("point cloud draw", error);
            }
        }
    }

    private PointCloudRenderer() {
    }

    @SubscribeEvent
    static void onAddFramePass(final AddFramePassEvent event) {
        // Registered unconditionally; active() gates the work instead.
        try {
            // A second registration of the same id throws IllegalArgumentException.
            event.addPass(PASS_NAME, new PointsPass());
        } catch (IllegalArgumentException alreadyRegistered) {
            // The id is already registered; keep the existing pass.
        }
    }

    @SubscribeEvent
    static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        discard();
    }

    /** Whether the cloud belongs on the GPU path right now. */
    public static boolean active() {
        return Config.gpuPointRenderer && !failed;
    }

    /** The tier actually in use, for the settings screen. */
    public static Tier tier() {
        // Reports particles whenever the GPU path is off or has failed, whatever tier was last
        // chosen.
        return !Config.gpuPointRenderer || failed ? Tier.PARTICLES : tier;
    }

    /**
     * Picks the pipeline by which of this renderer's pipelines compile.
     *
     * Returns whether any point renderer is available. When it is not (neither pipeline compiled),
     * the caller must fall through to the particle path.
     */
    private static boolean selectTier() {
        Tier before = tier;
        tier = chooseTier(
            RenderSystem.getDevice().precompilePipeline(LidarPipelines.POINTS).isValid(),
            RenderSystem.getDevice().precompilePipeline(RenderPipelines.DEBUG_POINTS).isValid()
        );
        if (tier == Tier.PLAIN && before != Tier.PLAIN) {
            LOG.warn(
                "lidar: point shader {} did not compile, falling back to the vanilla point pipeline; "
                    + "the cloud keeps its size but loses the depth cues",
                LidarPipelines.POINTS.getLocation()
            );
        }
        if (needsFullRebuild(before, tier)) {
            // A tier change changes the vertex format too, so the buffers must be rebuilt.
            markStale();
        }
        return tier != Tier.PARTICLES;
    }

    /**
     * Pure backend selection, for tests. The shader tier wins when it compiled; the vanilla tier is
     * the fallback that still produces a cloud; particles is the last resort.
     */
    static Tier chooseTier(boolean shaderPipelineValid, boolean vanillaPipelineValid) {
        if (shaderPipelineValid) return Tier.DEPTH_CUES;
        return vanillaPipelineValid ? Tier.PLAIN : Tier.PARTICLES;
    }

    /** Whether a tier change invalidates the GPU buffers' vertex format. */
    static boolean needsFullRebuild(Tier before, Tier after) {
        // The first choice, made from UNKNOWN, does not force a rebuild. Only a later switch
        // between tiers does.
        return before != Tier.UNKNOWN && before != after;
    }

    /** Tear down the GPU buffers when the store is empty but points are still resident. */
    static boolean shouldDiscardBuffers(int storeSize, int bufferedPoints) {
        return storeSize == 0 && bufferedPoints > 0;
    }

    /** Flag every segment stale, e.g. when every slot's identity moved or the format changed. */
    public static void markStale() {
        for (int i = 0; i < segmentStale.length; i++) segmentStale[i] = true;
        // With no ring yet, force an update on the next frame instead.
        if (segmentStale.length == 0) lastUpdateTick = -1;
    }

    /** Flag only the segment a slot lives in. Falls back to forcing an update on the next frame
     * when there is no ring yet, rather than index it into an empty array. */
    public static void markSlotStale(long sequence, int capacity) {
        if (segmentStale.length == 0 || capacity <= 0) {
            lastUpdateTick = -1;
            return;
        }
        int seg = segmentOf(sequence, capacity);
        // The capacity may differ from the one the arrays were sized for until the next resize, so
        // an out-of-range segment is ignored.
        if (seg < segmentStale.length) segmentStale[seg] = true;
    }

    /** Free the entity buffer. Run on the render thread only. */
    private static void discardEntityBuffer() {
        if (entityBuffer != null) {
            entityBuffer.close();
            entityBuffer = null;
        }
        entityBufferPoints = 0;
        lastEntityBuildTick = -1;
    }

    private static void discard() {
        discardEntityBuffer();
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] != null) {
                buffers[i].close();
                buffers[i] = null;
            }
        }
        // tier goes back to UNKNOWN, so the next selection is treated as a first choice. failed is
        // not cleared here.
        buffers = new GpuBuffer[0];
        segmentPoints = new int[0];
        segmentStale = new boolean[0];
        nextSegment = 0;
        lastUpdateTick = -1;
        lastBackgroundTick = -1;
        tier = Tier.UNKNOWN;
    }

    private static void fail(String stage, Throwable error) {
        failed = true;
        discard();
        LOG.error("lidar: gpu renderer off, {} failed ({}), falling back to particles", stage, error.toString());
    }

    private static void resize(int segments) {
        // Buffers past the new count are closed before copyOf truncates the array. Growing pads
        // the new entries with null buffers and zero counts.
        for (int i = segments; i < buffers.length; i++) {
            if (buffers[i] != null) buffers[i].close();
        }
        buffers = Arrays.copyOf(buffers, segments);
        segmentPoints = Arrays.copyOf(segmentPoints, segments);
        // The stale flags are replaced with all true, so every segment is rebuilt under the new
        // layout.
        segmentStale = new boolean[segments];
        Arrays.fill(segmentStale, true);
        nextSegment = 0;
    }

    /**
     * Rewrite one segment's buffer from its slots' current contents.
     *
     * Walks the segment's slots in order; a slot that falls before the oldest sequence is taken one
     * revolution further on. Only live slots inside the store's sequence range and in the given
     * dimension are written.
     */
    private static void rebuildSegment(int segment, PointCloudStore store, ResourceKey<Level> dimension) {
        long profile = ScanProfiler.start();
        int cap = store.capacity();
        long floor = store.oldestSeq();
        long end = store.endSeq();
        // Start of the ring revolution holding the oldest sequence, plus this segment's first
        // slot. With capacity 100000 and oldest 250000 the revolution starts at 200000, so segment
        // 1 starts at 232768.
        long segFloor = floor - (floor % cap) + (long) segment * SEGMENT_POINTS;

        // The old buffer is cleared and the segment unmarked before building. A segment whose
        // slots yield no points therefore ends up with no buffer, a count of 0, and is not stale.
        if (buffers[segment] != null) {
            buffers[segment].close();
            buffers[segment] = null;
        }
        segmentPoints[segment] = 0;
        segmentStale[segment] = false;

        var format = vertexFormat();
        int vertexSize = format.getVertexSize();
        boolean perVertexWidth = tier == Tier.PLAIN;
        float width = fixedPixelSize();
        int points = 0;

        // Sized for a full segment; fewer points actually written leaves part of it unused.
        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(SEGMENT_POINTS * vertexSize)) {
            // POINTS topology: one vertex is one point.
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.POINTS, format);
            // The last segment stops at the ring's end; the slots past it belong to segment 0.
            for (int i = 0; i < SEGMENT_POINTS && (long) segment * SEGMENT_POINTS + i < cap; i++) {
                long seq = segFloor + i;
                if (seq < floor) seq += cap; // this slot sits one revolution further out
                // After the shift only sequences in [oldest, end) are written. For example,
                // segment 0 slot 0 above maps from 200000 to 300000 and is skipped unless end
                // exceeds it.
                if (seq < floor || seq >= end) continue;
                if (!store.alive(seq)) continue;
                if (!store.dimension(seq).equals(dimension)) continue;

                var vertex = builder.addVertex(
                    (float) (store.x(seq) - anchor.x),
                    (float) (store.y(seq) - anchor.y),
                    (float) (store.z(seq) - anchor.z)
                );
                // Alpha forced opaque.
                vertex.setColor(0xFF000000 | store.color(seq));
                if (perVertexWidth) vertex.setLineWidth(width);
                points++;
            }

            // No buffer is created for an empty segment. It stays null and is skipped by the draw
            // loop.
            if (points == 0) return;

            try (var data = builder.buildOrThrow()) {
                buffers[segment] = RenderSystem.getDevice().createBuffer(
                    () -> "lidar point cloud segment",
                    VERTEX_USAGE,
                    data.vertexBuffer()
                );
                segmentPoints[segment] = points;
            }
        }

        if (!buildLogged) {
            buildLogged = true;
            LOG.info("lidar: gpu buffer built (segment points={})", points);
        }
        ScanProfiler.end(ScanProfiler.Stage.REBUILD, profile);
    }

    /**
     * Rebuild the ENTITY point buffer from the entity store, culled to Config.renderRange around the
     * player's eye. Same coordinate frame as the world buffers, drawn with the same point pipeline.
     */
    private static void rebuildEntityBuffer(ClientLevel level, LocalPlayer player) {
        long profile = ScanProfiler.start();
        EntityPointStore store = LidarClient.ENTITY_STORE;
        int total = store.size();

        // Always rebuild from scratch. Freeing first means an empty store leaves no stale buffer
        // behind.
        discardEntityBuffer();
        if (total == 0) return;

        Vec3 eye = player.getEyePosition(1.0f);
        double renderRangeSq = (double) Config.renderRange * Config.renderRange;
        boolean perVertexWidth = tier == Tier.PLAIN;
        float width = fixedPixelSize();

        var format = vertexFormat();
        int vertexSize = format.getVertexSize();
        // At most one vertex is written per stored point, so total vertices always fit.
        int points = 0;
        try (ByteBufferBuilder allocator = ByteBufferBuilder.exactlySized(total * vertexSize)) {
            BufferBuilder builder = new BufferBuilder(allocator, PrimitiveTopology.POINTS, format);
            for (int i = 0; i < total; i++) {
                ScanPoint point = store.get(i);
                Vec3 pos = point.position();

                // Camera-distance cull.
                if (pos.distanceToSqr(eye) > renderRangeSq) continue;
                var vertex = builder.addVertex(
                    (float) (pos.x - anchor.x),
                    (float) (pos.y - anchor.y),
                    (float) (pos.z - anchor.z)
                );
                vertex.setColor(0xFF000000 | point.colorRgb());
                if (perVertexWidth) vertex.setLineWidth(width);
                points++;
            }

            if (points > 0) {
                try (var data = builder.buildOrThrow()) {
                    entityBuffer = RenderSystem.getDevice().createBuffer(
                        () -> "lidar entity points",
                        VERTEX_USAGE,
                        data.vertexBuffer()
                    );
                    entityBufferPoints = points;
                }
            }
        }
        ScanProfiler.end(ScanProfiler.Stage.REBUILD, profile);
    }

    private static void update(ClientLevel level, LocalPlayer player) {
        // Entity points: rebuild on a timer rather than per tick.
        long now = level.getGameTime();
        // Math.max makes a zero or negative refresh setting mean every tick. A negative last-build
        // tick means never built, which forces a rebuild.
        if (lastEntityBuildTick < 0 || now - lastEntityBuildTick >= Math.max(1, Config.entityRefreshTicks)) {
            lastEntityBuildTick = now;
            rebuildEntityBuffer(level, player);
        }

        PointCloudStore store = LidarClient.STORE;
        int cap = store.capacity();
        int count = segmentCount(cap);

        // An emptied store frees the buffers.
        if (shouldDiscardBuffers(store.size(), bufferedPoints())) {
            discard();
            return;
        }
        if (count == 0 || store.size() == 0) return;

        ResourceKey<Level> dimension = level.dimension();

        // A changed segment count or dimension invalidates every segment; resize() marks all stale.
        if (buffers.length != count || !dimension.equals(bufferDimension)) {
            bufferDimension = dimension;
            resize(count);
        }

        // Compared squared, so the threshold is 4096² = 16,777,216. The anchor starts at the
        // origin, so the first update with the player farther out than that re-anchors at once.
        if (anchor.distanceToSqr(player.position()) > ANCHOR_RESET_DISTANCE * ANCHOR_RESET_DISTANCE) {
            anchor = player.position();
            Arrays.fill(segmentStale, true);
            // The entity buffer built earlier in this update still uses the old anchor. Clearing
            // the timestamp makes the next update rebuild it.
            lastEntityBuildTick = -1; // the entity buffer is anchor-relative too
        }

        // Rebuild the segment holding the newest writes first, synchronously, so the head of the
        // sweep does not wait for its turn in the round-robin.
        long end = store.endSeq();
        // Math.max keeps segmentOf away from -1 when end is 0. The head < count check keeps a
        // sequence whose slot rounds past the last segment from indexing out of range.
        int head = segmentOf(Math.max(end - 1, 0), cap);
        if (head < count && segmentStale[head]) {
            rebuildSegment(head, store, dimension);
        }

        loadingEpisode = episodeAfter(loadingEpisode, staleSegments());

        now = level.getGameTime();
        // Passes true because staleness is checked per segment in the loop below. The call only
        // limits background passes to one every two ticks.
        if (dueForRebuild(now, lastBackgroundTick, true)) {
            int budget = rebuildBudget(loadingEpisode);
            int rebuilt = 0;
            // Walks each segment at most once, starting at the cursor, and stops after the budget.
            // The cursor moves past the last segment rebuilt. With 10 segments, cursor 8 and
            // segments 9, 2 and 3 stale, a budget of 2 rebuilds 9 and 2 and leaves the cursor at
            // 3.
            for (int i = 0; i < count && rebuilt < budget; i++) {
                int seg = (nextSegment + i) % count;
                if (!segmentStale[seg]) continue;
                rebuildSegment(seg, store, dimension);
                nextSegment = (seg + 1) % count;
                rebuilt++;
            }
            lastBackgroundTick = now;
        }
    }

    /** Segments rebuilt per background update: burst rate during a loading episode. */
    static int rebuildBudget(boolean loading) {
        return loading ? SEGMENTS_PER_TICK_BURST : SEGMENTS_PER_TICK;
    }

    /** What the overlay bar describes: whether the cloud is catching up. */
    public static boolean loadingCloud() {
        return loadingEpisode;
    }

    /**
     * Next value of an episode flag. An episode starts when more than BURST_THRESHOLD_SEGMENTS
     * segments are stale and lasts until none are.
     */
    static boolean episodeAfter(boolean current, int staleSegments) {
        // This gives hysteresis. Nine stale segments start an episode. It keeps running at 3 stale
        // and ends at 0, while 5 stale segments never start one.
        if (staleSegments > BURST_THRESHOLD_SEGMENTS) return true;
        return current && staleSegments > 0;
    }

    /** Percent of the segments already rebuilt, 0-100, truncated; 100 when there are none. */
    static int loadedPercent(int stale, int total) {
        // 100L keeps the product in long arithmetic. With 3 of 8 stale this gives 500 / 8 = 62.
        return total <= 0 ? 100 : (int) (100L * (total - stale) / total);
    }

    public static int staleSegments() {
        int stale = 0;
        for (boolean s : segmentStale) if (s) stale++;
        return stale;
    }

    /** Ring buffers allocated for the current capacity. */
    public static int totalSegments() {
        return segmentStale.length;
    }

    private static boolean anyStale() {
        for (boolean s : segmentStale) if (s) return true;
        // An empty ring counts as stale.
        return segmentStale.length == 0;
    }

    /** One fullscreen triangle; the edl vertex shader needs no buffer. */
    private static final int EDL_FULLSCREEN_VERTICES = 3;

    /**
     * Composite eye-dome lighting over the finished cloud, sampling only the depth buffer. Skipped
     * when disabled, at zero strength, or once its shader failed to compile.
     */
    private static void drawEdl(RenderTarget target) {
        if (!Config.edlEnabled || edlFailed || Config.edlStrength <= 0) return;
        // Checked each frame until the first failure, after which edlFailed skips it for the
        // session.
        if (!RenderSystem.getDevice().precompilePipeline(LidarPipelines.EDL).isValid()) {
            // One-shot: a missing pipeline must not turn into a per-frame throw.
            edlFailed = true;
            LOG.warn(
                "lidar: eye-dome lighting shader {} did not compile, the cloud is drawn without it",
                LidarPipelines.EDL.getLocation()
            );
            return;
        }

        // Identity, because the fullscreen triangle needs no transform.
        Matrix4f modelView = new Matrix4f();
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(modelView, edlParams());

        // Colour-only pass. Depth is read as a texture below rather than attached.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "lidar edl",
            target.getColorTextureView(),
            Optional.empty()
        )) {
            pass.setPipeline(LidarPipelines.EDL);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            // Nearest filtering keeps depth samples from blending across edges.
            pass.bindTexture("InSampler", target.getDepthTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(EDL_FULLSCREEN_VERTICES, 1, 0, 0);
        }
    }

    private static void draw(final LevelRenderState levelState, final RenderTarget target) {
        if (!selectTier()) {
            // Flips the session to the particle path through executes()'s handler rather than
            // drawing nothing.
            throw new IllegalStateException("lidar: neither the mod point pipeline nor the vanilla one compiled");
        }

        Vec3 camera = levelState.cameraRenderState.pos;
        // The translation moves the mesh coordinates from relative to the anchor to relative to
        // the camera.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy())
            .translate(
                (float) (anchor.x - camera.x),
                (float) (anchor.y - camera.y),
                (float) (anchor.z - camera.z)
            );

        // The vanilla tier uses the modelView-only overload; the shader tier also uploads the
        // depth-cue params and the point footprint.
        GpuBufferSlice worldTransforms;
        GpuBufferSlice entityTransforms;
        if (tier == Tier.PLAIN) {
            worldTransforms = RenderSystem.getDynamicUniforms().writeTransform(modelView);
            // The vanilla tier has no per-pass footprint, so entity points share the world
            // transforms.
            entityTransforms = worldTransforms;
        } else {
            // {extinction, minBrightness, min pixel size, signed max pixel size}.
            Vector4f params = depthCueParams();
            Vector3f pointSize = new Vector3f(pointFootprintBlocks(), 0.0f, 0.0f);
            worldTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                modelView, params, pointSize, IDENTITY_TEXTURE_MATRIX
            );
            entityTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                modelView, params, new Vector3f(entityFootprintBlocks(), 0.0f, 0.0f), IDENTITY_TEXTURE_MATRIX
            );
        }

        GpuTextureView colorTarget = target.getColorTextureView();
        GpuTextureView depthTarget = target.getDepthTextureView();

        // Depth-tested against the level's own geometry so terrain occludes the cloud.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "lidar points",
            colorTarget,
            Optional.empty(),
            depthTarget,
            OptionalDouble.empty()
        )) {
            pass.setPipeline(tier == Tier.PLAIN ? RenderPipelines.DEBUG_POINTS : LidarPipelines.POINTS);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", worldTransforms);

            for (int i = 0; i < buffers.length; i++) {
                // Segments without a buffer or with no points are not drawn.
                if (buffers[i] == null || segmentPoints[i] == 0) continue;
                pass.setVertexBuffer(0, buffers[i].slice());
                pass.draw(segmentPoints[i], 1, 0, 0);
            }
            if (entityBuffer != null && entityBufferPoints > 0) {
                // Switched only after every world segment is drawn, so the segments keep the scan
                // footprint.
                pass.setUniform("DynamicTransforms", entityTransforms);
                pass.setVertexBuffer(0, entityBuffer.slice());
                pass.draw(entityBufferPoints, 1, 0, 0);
            }
        }
    }

}
