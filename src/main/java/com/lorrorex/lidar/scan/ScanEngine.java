package com.lorrorex.lidar.scan;

import com.lorrorex.lidar.Config;
import com.lorrorex.lidar.client.ScanProfiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The core of the sensor: casts a burst of rays from the player's head, finds the surfaces each
 * one meets (via Minecraft's own block raycast and the entity shapes), and records a point plus
 * the colour chosen by the configured colour mode.
 */
public final class ScanEngine {

    /** Small step past a surface, so the next cast doesn't hit the same point again. */
    private static final double RETURN_STEP_BLOCKS = 0.01;
    /** Hue at the far end of the distance colour ramp; the near end is red (0). */
    private static final float FAR_HUE = 0.7f;
    /** Colour for a point that lands on an entity rather than a block surface. */
    private static final int ENTITY_COLOR_RGB = 0xFF33FF;
    /**
     * Safety bound on model misses passed through along one ray, so the engine can't do
     * unbounded work.
     */
    private static final int MAX_PASS_THROUGH = 8;
    /** Config gives range noise in cm; {@link SensorModel} works in blocks. */
    private static final double CENTIMETRES_PER_BLOCK = 100.0;

    private ScanEngine() {}

    /**
     * A finished scan: the sensed points plus the ray budget actually spent.
     *
     * @param points        every block return the rays produced
     * @param entityPoints  the returns that landed on entities, kept apart from the block returns
     * @param emittedRays   rays fired in this scan
     * @param sensorOrigin  where the scan was taken from
     * @param carveEnds     the {@code FreeSpaceCarve.carvedFraction} endpoints of each ray's NEAREST
     *                      return, packed as 3 doubles per ray ({@link #carveEndCount} rays): the
     *                      far end of the stretch known to be free
     * @param carveEndCount rays that produced a {@code carveEnds} entry
     */
    public record ScanResult(List<ScanPoint> points, List<ScanPoint> entityPoints, int emittedRays,
            Vec3 sensorOrigin, double[] carveEnds, int carveEndCount) {}

    /**
     * Reused across scans: {@link #recordCarveEnd} is called per ray inside the cast loop, so a
     * fresh array each time would be per-ray allocation in the tick's hot path. Reset at the start
     * of every {@link #scan}.
     */
    private static double[] carveEnds = new double[0];
    private static int carveEndCount;

    /** Records a ray's nearest-return end, already shortened by its {@code FreeSpaceCarve} borders. */
    private static void recordCarveEnd(Vec3 origin, Vec3 dir, double hitRangeBlocks) {
        // The margin depends on the range noise and entity point spacing, so a change to either
        // config value moves every carve end.
        double marginBlocks = FreeSpaceCarve.marginBlocks(Config.rangeNoiseCm, Config.entityPointSpacing);
        double fraction = FreeSpaceCarve.carvedFraction(hitRangeBlocks, marginBlocks);
        // A ray with no carvable stretch adds no entry, so carveEndCount can be smaller than the
        // ray count.
        if (fraction <= 0) return; // carve nothing
        double rangeBlocks = hitRangeBlocks * fraction;
        int i = carveEndCount * 3;
        if (i + 3 > carveEnds.length) {
            // Capacity grows to at least 96 doubles (32 endpoints) and then doubles. The returned
            // ScanResult holds whichever array is current at the end of the scan.
            carveEnds = Arrays.copyOf(carveEnds, Math.max(96, carveEnds.length * 2));
        }
        carveEnds[i] = origin.x + dir.x * rangeBlocks;
        carveEnds[i + 1] = origin.y + dir.y * rangeBlocks;
        carveEnds[i + 2] = origin.z + dir.z * rangeBlocks;
        carveEndCount++;
    }

    /**
     * The atmospheric corrections a scan applies, computed once per scan from the level at the
     * sensor: how murky the air is, and what the daylight costs the detector.
     */
    private record Environment(double extinctionPerBlock, double limitFactor) {}

    private static Environment environmentAt(Level level, Vec3 origin) {
        BlockPos pos = BlockPos.containing(origin);
        // Skylight 0..15 is mapped to 0..1.
        double skyBrightness = level.getBrightness(LightLayer.SKY, pos) / 15.0;
        // Daylight reaching the sensor: its skylight, dimmed by the sky darkening.
        double daylight = 1.0 - level.getSkyDarken() / 11.0;
        double solar = Mth.clamp(skyBrightness * daylight, 0.0, 1.0);
        double extinction = SensorModel.extinctionPerBlock(level.getRainLevel(1f), level.isThundering(), skyBrightness);
        return new Environment(extinction, SensorModel.solarLimitFactor(solar));
    }

    /**
     * Fires the configured number of rays for this mode and collects their returns.
     *
     * @param random          the random source for ray directions, beam divergence and noise
     * @param azimuthPhaseDeg this tick's azimuth offset handed to the mode's direction pattern
     */
    public static ScanResult scan(Level level, Player player, ScanMode mode, RandomSource random,
            double azimuthPhaseDeg) {
        Vec3 origin = player.getEyePosition(1f);
        Vec3 look = player.calculateViewVector(player.getXRot(), player.getYRot());
        ResourceKey<Level> dimension = level.dimension();
        double maxRange = Config.maxRange;
        int maxReturns = Config.maxReturnsPerRay;

        // Entities are only gathered when entity points are wanted at all.
        List<Target> targets = Config.maxEntityPoints > 0 ? targetsAround(level, player, origin, maxRange) : List.of();
        List<Vec3> dirs = mode.directions(look, random, Config.raysPerTick,
                mode.fovDeg(Config.scanFovDeg), Config.sensorChannels, azimuthPhaseDeg, Config.spinDegPerTick);

        // Only the count is reset, and the array is reused. A ScanResult therefore shares this
        // array with the next scan, so its carve ends must be read before scan runs again. Only
        // the first carveEndCount * 3 entries are valid.
        carveEndCount = 0;
        List<ScanPoint> all = new ArrayList<>(dirs.size());
        // An immutable empty list is used only when there are no targets, and in that case
        // nearestEntity always returns null, so it is never added to.
        List<ScanPoint> entityOnly = targets.isEmpty() ? List.of() : new ArrayList<>();
        Environment environment = environmentAt(level, origin);
        for (Vec3 dir : dirs) {
            // Cheap per-ray jitter of the ray direction to approximate beam divergence.
            Vec3 fired = applyBeamDivergence(dir, random);
            castRay(level, player, origin, fired, maxRange, maxReturns, dimension, targets, random, environment, all, entityOnly);
        }
        return new ScanResult(all, entityOnly, dirs.size(), origin, carveEnds, carveEndCount);
    }

    /**
     * Measures how far the line of sight is from the player's eye to the nearest block along the
     * view direction, out to {@code maxRangeBlocks}.
     *
     * @return the distance in blocks, or {@code -1} when nothing is within {@code maxRangeBlocks}
     */
    public static double centerDistanceBlocks(Level level, Player player, double maxRangeBlocks) {
        Vec3 eye = player.getEyePosition(1f);
        Vec3 end = eye.add(player.calculateViewVector(player.getXRot(), player.getYRot()).scale(maxRangeBlocks));
        HitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        // Returns -1 when the clip reaches no block within maxRangeBlocks.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().distanceTo(eye) : -1;
    }

    /** Small random angular perturbation to simulate beam divergence on each sample. */
    private static Vec3 applyBeamDivergence(Vec3 dir, RandomSource rnd) {
        double beamDivDeg = Config.beamDivergenceDeg;
        if (beamDivDeg <= 0) return dir;
        // pick an arbitrary perpendicular axis
        Vec3 ref = Math.abs(dir.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(-dir.z, 0, dir.x).normalize();
        Vec3 perp = ref.cross(dir);
        double a1 = SensorModel.beamJitterRad(rnd, beamDivDeg);
        double a2 = SensorModel.beamJitterRad(rnd, beamDivDeg);
        // Adding small offsets along two perpendicular axes and renormalising tilts the ray by
        // roughly those angles in radians.
        return dir.add(ref.scale(a1)).add(perp.scale(a2)).normalize();
    }

    /**
     * rangeBlocks is the distance before noise, and it is what separation and the carve end use.
     */
    private record Return(Vec3 position, int color, double signal, double rangeBlocks, int intensity8,
            byte classification, short scanAngleRaw) {}

    // Scratch buffer for all returns from a single ray. Cleared per ray.
    private static final List<Return> RETURNS = new ArrayList<>();

    /** Appends the return set selected by the configured return mode for one ray - or none. */
    private static void emitReturns(List<ScanPoint> all, ResourceKey<Level> dim) {
        // A ray with no kept returns emits nothing.
        if (RETURNS.isEmpty()) return;
        switch (Config.returnMode()) {
            case ALL -> {
                for (Return r : RETURNS) {
                    all.add(new ScanPoint(r.position(), r.color(), dim, r.intensity8(),
                            r.classification(), r.scanAngleRaw()));
                }
            }
            case FIRST -> all.add(toPoint(RETURNS.get(0), dim));
            case LAST -> all.add(toPoint(RETURNS.get(RETURNS.size() - 1), dim));
            case STRONGEST -> all.add(toPoint(strongest(), dim));
            case DUAL -> {
                Return strongest = strongest();
                Return last = RETURNS.get(RETURNS.size() - 1);
                all.add(toPoint(strongest, dim));
                // When the strongest return is also the last, DUAL emits a single point.
                if (strongest != last) all.add(toPoint(last, dim));
            }
        }
        RETURNS.clear();
    }

    private static ScanPoint toPoint(Return r, ResourceKey<Level> dim) {
        return new ScanPoint(r.position(), r.color(), dim, r.intensity8(), r.classification(),
                r.scanAngleRaw());
    }

    private static int toEightBits(float unit) {
        // Rounds to the nearest step: 0.5 gives 128.
        return Mth.clamp(Math.round(unit * 255), 0, 255);
    }

    private static Return strongest() {
        Return best = RETURNS.get(0);
        // ties keep the first return
        for (Return r : RETURNS) if (r.signal() > best.signal()) best = r;
        return best;
    }

    private static void addReturn(Vec3 position, int color, double signal, double rangeBlocks,
            int intensity8, byte classification, short scanAngleRaw) {
        // close-in surfaces are blanked (dead zone)
        if (rangeBlocks < Config.minRangeBlocks) return;
        // multi-return separation: a return closer than this to the previous one is dropped
        double sep = Config.returnSeparationBlocks;
        // Compared with the last kept return only. Ranges grow along the ray because each cast
        // starts past the previous hit, so the difference is never negative.
        if (sep > 0 && !RETURNS.isEmpty()
                && rangeBlocks - RETURNS.get(RETURNS.size() - 1).rangeBlocks() < sep) {
            return;
        }
        RETURNS.add(new Return(position, color, signal, rangeBlocks, intensity8, classification, scanAngleRaw));
    }

    private static void castRay(Level level, Player player, Vec3 origin, Vec3 dir, double maxRange, int maxReturns,
            ResourceKey<Level> dim, List<Target> targets, RandomSource random, Environment environment,
            List<ScanPoint> all, List<ScanPoint> entityOnly) {
        RETURNS.clear();
        traceRay(level, player, origin, dir, maxRange, maxReturns, dim, targets, random, environment, all, entityOnly);
        if (!RETURNS.isEmpty()) {
            // RETURNS is in range order, so index 0 is the nearest kept return. Returns dropped by
            // the dead zone or separation never set the carve end.
            recordCarveEnd(origin, dir, RETURNS.get(0).rangeBlocks());
        }
        emitReturns(all, dim);
    }

    /**
     * Walks the ray through the surfaces it meets: each detected hit becomes a return; the pulse
     * stops at an occluding block or once its energy is spent, and otherwise continues past the
     * hit with what the surface transmits.
     */
    private static void traceRay(Level level, Player player, Vec3 origin, Vec3 dir, double maxRange, int maxReturns,
            ResourceKey<Level> dim, List<Target> targets, RandomSource random, Environment environment,
            List<ScanPoint> all, List<ScanPoint> entityOnly) {
        Vec3 rayEnd = origin.add(dir.scale(maxRange));
        Vec3 nextCast = origin;
        double energy = 1.0;
        double referenceRange = Config.rangeAt10PercentBlocks;
        // For example, 5 cm of noise becomes 0.05 blocks.
        double rangeNoiseBlocks = Config.rangeNoiseCm / CENTIMETRES_PER_BLOCK;
        int pierced = 0;
        int bounce = 0;
        // bounce counts only surfaces the pulse continues through. Model misses are counted by
        // pierced instead, so either limit can end the loop.
        while (bounce < maxReturns) {
            long clipStart = ScanProfiler.start();
            // OUTLINE with Fluid.ANY makes fluid surfaces and sub-block outlines count as hits,
            // the same as centerDistanceBlocks.
            HitResult hit = level.clip(new ClipContext(nextCast, rayEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
            ScanProfiler.end(ScanProfiler.Stage.CLIP, clipStart);
            Vec3 blockHitLocation = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;

            // Test entities along the segment before/against the block hit.
            Vec3 segEnd = blockHitLocation == null ? rayEnd : blockHitLocation;
            // Only entities before the block hit are tested, so an entity behind a surface is
            // never reached by this cast.
            Entity nearest = nearestEntity(targets, nextCast, segEnd);
            if (nearest != null) {
                // Entity contacts get their own reflectance, detection floor and range noise.
                registerEntityReturn(nearest, nextCast, segEnd, origin, dir, random, referenceRange,
                        rangeNoiseBlocks, environment, dim, entityOnly, energy);
                // An entity contact ends the ray even when registerEntityReturn drops it as
                // undetected, and entity returns never enter RETURNS or the carve ends.
                return;
            }

            if (blockHitLocation == null) return; // no block within range
            BlockHitResult blockHit = (BlockHitResult) hit;
            BlockPos pos = blockHit.getBlockPos();
            BlockState blockState = level.getBlockState(pos);
            Direction face = blockHit.getDirection();
            Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());

            // Fluids and full collision blocks keep the clip hit. Only partial blocks with model
            // geometry get refined.
            if (blockState.getFluidState().isEmpty() && !blockState.isCollisionShapeFullBlock(level, pos)
                && BlockModelShape.hasGeometry(blockState)) {
                // Sub-block geometry (slabs, stairs, fences, ...): refine the approximate hit onto
                // the block model's elements.
                long refineStart = ScanProfiler.start();
                BlockModelShape.Hit refined = BlockModelShape.hit(blockState, pos, nextCast, rayEnd);
                ScanProfiler.end(ScanProfiler.Stage.BLOCK_MODEL, refineStart);
                if (refined == null) {
                    // Missed every element: resume past the whole block.
                    if (++pierced > MAX_PASS_THROUGH) return;
                    nextCast = exitOfBlock(pos, nextCast, dir);
                    continue;
                }
                blockHitLocation = refined.point();
                normal = refined.normal();
            }
            Reflectance.Target material = Reflectance.of(blockState, level, pos);
            // The absolute cosine between ray and surface normal: 1 is head-on and 0 is grazing.
            double incidence = Math.abs(dir.dot(normal));
            double hitDistance = blockHitLocation.distanceTo(origin);

            double reflectance = SensorModel.effectiveReflectance(
                    material.reflectance(), incidence, material.specularExponent());
            double signal = SensorModel.returnedSignal(energy, reflectance)
                    * SensorModel.atmosphericTransmission(hitDistance, environment.extinctionPerBlock());
            // The threshold rises with distance and is scaled by the daylight factor from
            // environmentAt.
            double threshold = SensorModel.detectionLimit(hitDistance, referenceRange) * environment.limitFactor();
            boolean detected = signal >= threshold;
            if (detected) {
                // Log scale of the margin over threshold: a signal at the threshold gives 0, 10x
                // gives about 0.33 (85 in eight bits), and 1000x or more gives 1.
                float intensity = (float) Mth.clamp(Math.log10(signal / threshold) / 3.0, 0.0, 1.0);
                double noiseSigma = SensorModel.noiseSigmaBlocks(signal, threshold, rangeNoiseBlocks);
                Vec3 measured = withRangeNoise(origin, dir, hitDistance, random, noiseSigma);
                // Colour and separation use the true hit distance, while the point position
                // carries the range noise.
                addReturn(measured, colorOf(hitDistance, maxRange, intensity, blockState, level, blockHit, normal),
                        signal, hitDistance, toEightBits(intensity),
                        PointClassifier.classOf(blockState), SensorModel.scanAngleRaw(dir.y));
            }

            // An occluding block always ends the ray after its return. Only non-occluding surfaces
            // pass energy on.
            if (blockState.canOcclude()) return;

            energy = SensorModel.energyAfter(energy, reflectance, material.transmittance());
            // Below 1% of the fired energy the pulse is treated as spent.
            if (energy < SensorModel.MIN_PULSE_ENERGY) return;
            // Stepping RETURN_STEP_BLOCKS past the hit keeps the next clip from returning the same
            // surface.
            nextCast = blockHitLocation.add(dir.scale(RETURN_STEP_BLOCKS));
            // Undetected transparent surfaces also use up one of maxReturns.
            bounce++;
        }
    }

    /**
     * The ray position just past the block it is in: a step beyond the exit face, or a single
     * step advance when no exit face is found.
     */
    static Vec3 exitOfBlock(BlockPos pos, Vec3 from, Vec3 dir) {
        double t = Double.MAX_VALUE;
        t = Math.min(t, axisExit(from.x - pos.getX(), dir.x));
        t = Math.min(t, axisExit(from.y - pos.getY(), dir.y));
        t = Math.min(t, axisExit(from.z - pos.getZ(), dir.z));
        // With no forward exit on any axis, the ray advances by the step alone.
        if (t == Double.MAX_VALUE) t = 0;
        return from.add(dir.scale(t + RETURN_STEP_BLOCKS));
    }

    /**
     * Distance along the ray from a block-local coordinate to the block's face on one axis, or
     * {@code Double.MAX_VALUE} when the ray doesn't leave forward on that axis.
     */
    private static double axisExit(double local, double dirAxis) {
        // A near-zero component never reaches a face on that axis.
        if (Math.abs(dirAxis) < 1.0e-9) return Double.MAX_VALUE;
        double exitLocal = dirAxis > 0 ? 1 : 0;
        double dist = (exitLocal - local) / dirAxis;
        // A face at or behind the start gives no exit on that axis.
        return dist > 0 ? dist : Double.MAX_VALUE;
    }

    /**
     * Prices a single entity contact from that target's material response and adds it only when
     * its return is above the sensor's detection floor.
     */
    private static void registerEntityReturn(Entity nearest, Vec3 segmentStart, Vec3 segmentEnd, Vec3 origin,
            Vec3 dir, RandomSource random, double referenceRange, double rangeNoiseBlocks,
            Environment environment, ResourceKey<Level> dim, List<ScanPoint> entityOnly, double energy) {
        boolean living = nearest instanceof LivingEntity;
        EntityShape.Hit contact = living
                ? livingHit(nearest, segmentStart, segmentEnd)
                : boxHit(nearest, segmentStart, segmentEnd);
        if (contact == null) return;
        Vec3 point = contact.point();
        Reflectance.Target material = Reflectance.ofEntity(living);
        double incidence = Math.abs(dir.dot(contact.normal()));
        double reflectance = SensorModel.effectiveReflectance(
                material.reflectance(), incidence, material.specularExponent());
        double distance = point.distanceTo(origin);
        // What is left of the pulse after the transparent surfaces it passed, as for blocks.
        double signal = SensorModel.returnedSignal(energy, reflectance)
                * SensorModel.atmosphericTransmission(distance, environment.extinctionPerBlock());
        double threshold = SensorModel.detectionLimit(distance, referenceRange) * environment.limitFactor();
        if (signal < threshold) return;
        // same dead zone as blocks: a contact already inside the minimum range must not return
        if (distance < Config.minRangeBlocks) return;
        double noiseSigma = SensorModel.noiseSigmaBlocks(signal, threshold, rangeNoiseBlocks);
        Vec3 measured = withRangeNoise(origin, dir, distance, random, noiseSigma);
        // Adds a random fraction (0..1) of the entity's per-tick movement, which spreads a moving
        // entity's points along its motion.
        Vec3 sampled = measured.add(nearest.getDeltaMovement().scale(random.nextDouble()));
        float intensity = (float) Mth.clamp(Math.log10(signal / threshold) / 3.0, 0.0, 1.0);
        // Only INTENSITY mode greys entity points. DISTANCE and MATERIAL both use the fixed entity
        // colour.
        int color = Config.colorMode() == Config.ColorMode.INTENSITY ? grey(intensity) : ENTITY_COLOR_RGB;
        entityOnly.add(new ScanPoint(sampled, color, dim,
                toEightBits(intensity), PointClassifier.UNCLASSIFIED, SensorModel.scanAngleRaw(dir.y)));
    }

    /**
     * The instrument's range error offsets the *measured* distance along the ray, not the hit
     * point itself.
     */
    private static Vec3 withRangeNoise(Vec3 origin, Vec3 dir, double rangeBlocks, RandomSource random, double sigma) {
        double measured = rangeBlocks + SensorModel.rangeNoiseBlocks(random, sigma);
        // Noise that would put the range below zero is clamped, which places the point at the
        // origin.
        return origin.add(dir.scale(Math.max(measured, 0)));
    }

    /**
     * The outward face normal for a hit on the entity's bounding box: the axis-aligned normal of
     * the box face nearest the hit point.
     */
    private static Vec3 boxNormal(Entity entity, Vec3 hit) {
        AABB box = entity.getBoundingBox();
        double dminX = Math.abs(hit.x - box.minX), dmaxX = Math.abs(hit.x - box.maxX);
        double dminY = Math.abs(hit.y - box.minY), dmaxY = Math.abs(hit.y - box.maxY);
        double dminZ = Math.abs(hit.z - box.minZ), dmaxZ = Math.abs(hit.z - box.maxZ);
        // On ties the order is x before y before z, and min before max.
        double min = Math.min(Math.min(Math.min(dminX, dmaxX), Math.min(dminY, dmaxY)), Math.min(dminZ, dmaxZ));
        if (min == dminX) return new Vec3(-1, 0, 0);
        if (min == dmaxX) return new Vec3(1, 0, 0);
        if (min == dminY) return new Vec3(0, -1, 0);
        if (min == dmaxY) return new Vec3(0, 1, 0);
        return min == dminZ ? new Vec3(0, 0, -1) : new Vec3(0, 0, 1);
    }

    /**
     * A ray-candidate target: an entity plus its world bound - the model bound for living
     * entities where one is known, otherwise the bounding box.
     */
    private record Target(Entity entity, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {}

    /**
     * The candidate set for a scan's entity tests: entities alive in a cube of the scan range
     * around the sensor, other than the player.
     */
    private static List<Target> targetsAround(Level level, Player player, Vec3 origin, double maxRange) {
        // This is a cube of side 2 * maxRange around the eye. The player is excluded, and only
        // entities passing isAlive are kept.
        List<Entity> found = level.getEntities(player, new AABB(origin, origin).inflate(maxRange), Entity::isAlive);
        if (found.isEmpty()) return List.of();
        List<Target> out = new ArrayList<>(found.size());
        for (Entity e : found) {
            // Only living entities are asked for a model bound, and a null bound falls back to the
            // bounding box.
            double[] wb = e instanceof LivingEntity ? EntityModelShape.worldBound(e) : null;
            if (wb == null) {
                AABB b = e.getBoundingBox();
                wb = new double[] { b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ };
            }
            out.add(new Target(e, wb[0], wb[1], wb[2], wb[3], wb[4], wb[5]));
        }
        return out;
    }

    /** Cheap bound test before the exact shape test. */
    private static boolean reachable(Target t, Vec3 start, Vec3 segmentEnd) {
        return Aabb.segmentHitsBox(start.x, start.y, start.z, segmentEnd.x, segmentEnd.y, segmentEnd.z,
                t.minX(), t.minY(), t.minZ(), t.maxX(), t.maxY(), t.maxZ());
    }

    /**
     * The entity whose contact is nearest {@code start}: living entities are tested against their
     * model (or a capsule), others against their bounding box.
     */
    private static Entity nearestEntity(List<Target> targets, Vec3 start, Vec3 segmentEnd) {
        double dmin = Double.MAX_VALUE;
        Entity candidate = null;
        double dist;
        for (Target t : targets) {
            if (!reachable(t, start, segmentEnd)) continue;
            Entity e = t.entity();
            EntityShape.Hit hit = e instanceof LivingEntity
                    ? livingHit(e, start, segmentEnd)
                    : boxHit(e, start, segmentEnd);
            if (hit == null) continue;
            // Squared distances order the same as distances, so no square root is needed.
            dist = hit.point().distanceToSqr(start);
            if (dist < dmin) { dmin = dist; candidate = e; }
        }
        return candidate;
    }

    private static EntityShape.Hit livingHit(Entity e, Vec3 start, Vec3 segmentEnd) {
        if (EntityModelShape.hasBoxes(e)) {
            long startNs = ScanProfiler.start();
            EntityShape.Hit hit = EntityModelShape.hit(e, start, segmentEnd);
            ScanProfiler.end(ScanProfiler.Stage.ENTITY_MODEL, startNs);
            return hit;
        }
        return EntityShape.capsuleHit(e, start, segmentEnd);
    }

    private static EntityShape.Hit boxHit(Entity e, Vec3 start, Vec3 segmentEnd) {
        return e.getBoundingBox().clip(start, segmentEnd)
                .map(hit -> new EntityShape.Hit(hit, boxNormal(e, hit))).orElse(null);
    }

    private static int colorOf(double distance, double maxRange, float intensity, BlockState state,
            Level level, BlockHitResult hit, Vec3 surfaceNormal) {
        return switch (Config.colorMode()) {
            case DISTANCE -> distanceColor(distance, maxRange);
            case MATERIAL ->
                // The block's own texture colour as seen from the hit face.
                BlockTexture.colourOf(state, level, hit.getBlockPos(), surfaceNormal);
            case INTENSITY -> grey(intensity);
        };
    }

    /** Red = near, through yellow/green, to blue = at/beyond {@code maxRangeBlocks}. */
    public static int distanceColor(double rangeBlocks, double maxRangeBlocks) {
        // Ranges at or beyond max clamp to the far hue. For example, 32 of 64 blocks gives t =
        // 0.5, hue 0.35 (green).
        float t = (float) Mth.clamp(rangeBlocks / maxRangeBlocks, 0, 1);
        // The mask keeps only the RGB bits.
        return Mth.hsvToRgb(t * FAR_HUE, 1f, 1f) & 0xFFFFFF;
    }

    private static int grey(float intensity) {
        // Truncates rather than rounds, with a floor of 8, so zero intensity gives 0x080808 rather
        // than black.
        int c = Mth.clamp((int) (intensity * 255), 8, 255);
        return (c << 16) | (c << 8) | c;
    }
}
