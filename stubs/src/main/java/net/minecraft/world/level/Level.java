// Stand-in for Minecraft's Level (the game is not available here): one dimension's blocks (map by packed pos), entities, clock, weather, sky light, raycast.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    /** Highest block y + 1 (sky light looks up to here). */
    private static final int MAX_Y = 320;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final ResourceKey<Level> dimension;
    protected final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    /** World clock and weather, set by the stand-in's session commands. */
    public long gameTime, dayTime = 1000;
    public boolean raining, thundering;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos.asLong(), AIR); }

    private BlockState stateAt(int x, int y, int z) { return blocks.getOrDefault(BlockPos.asLong(x, y, z), AIR); }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public float getRainLevel(float partialTick) { return raining ? 1f : 0f; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    private boolean hasSkyLight() {
        String path = dimension.identifier().getPath();
        return !path.equals("the_nether") && !path.equals("the_end");
    }

    /** Sky light: 15 where nothing occluding stands above the position (in a dimension with a sky), else 0. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (!hasSkyLight()) return 0;
        for (int y = pos.getY() + 1; y < MAX_Y; y++) {
            if (stateAt(pos.getX(), y, pos.getZ()).canOcclude()) return 0;
        }
        return 15;
    }

    /** 0 (full daylight) .. 11 (night): from the sun's height at the time of day, dimmed further by rain and thunder. */
    public int getSkyDarken() {
        double dayFraction = dayTime / 24000.0 - 0.25;
        dayFraction -= Math.floor(dayFraction);
        double sun = Mth.clamp(Math.cos(dayFraction * 2 * Math.PI) * 2 + 0.5, 0, 1);
        sun *= 1 - getRainLevel(1f) * 5 / 16.0;
        if (isThundering()) sun *= 1 - 5 / 16.0;
        return (int) ((1 - sun) * 11);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    /** One game tick: the clocks advance and every entity moves. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : entities) e.tick();
    }

    /** Walks the voxels along the segment and returns the first outline (or fluid, when asked) box entered, else a MISS at the end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            BlockHitResult hit = hitIn(x, y, z, from, dx, dy, dz, ctx.fluid());
            if (hit != null) return hit;
            if (maxX < maxY && maxX < maxZ) {
                if (maxX > 1) break;
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                if (maxY > 1) break;
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1) break;
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        Direction facing = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    /** The block's outline box (full cube or lower half), or for a fluid its surface box (8/9 high unless the same fluid is above). */
    private BlockHitResult hitIn(int x, int y, int z, Vec3 from, double dx, double dy, double dz, ClipContext.Fluid fluidMode) {
        BlockState state = stateAt(x, y, z);
        double height = state.getBlock().outlineHeight();
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && fluidMode != ClipContext.Fluid.NONE) {
            height = stateAt(x, y + 1, z).getFluidState().getType() == fluid.getType() ? 1 : 8 / 9.0;
        }
        if (height <= 0) return null;
        double[] o = {from.x, from.y, from.z}, d = {dx, dy, dz}, lo = {x, y, z}, hi = {x + 1, y + height, z + 1};
        double tMin = 0, tMax = 1;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near >= tMin) { tMin = near; axis = i; }
            if (far < tMax) tMax = far;
            if (tMin > tMax) return null;
        }
        if (axis < 0) return null; // starts inside the box: no face entered
        Direction face = axis == 0 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : axis == 1 ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return new BlockHitResult(new Vec3(o[0] + dx * tMin, o[1] + dy * tMin, o[2] + dz * tMin), face, new BlockPos(x, y, z), false);
    }
}
