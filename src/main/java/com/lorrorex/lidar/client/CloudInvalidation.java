/*
 * Block-change positions collect, from any thread, in a pending set guarded by its own lock. At
 * most once every 20 game ticks, a client tick moves them into a batch. The store's sequence
 * range, from oldest to end, is then swept in chunks of 2^18 slots per tick until it is done.
 * Changes that arrive during a sweep wait for the next batch. clear() drops both pending and
 * in-progress work.
 */
package com.lorrorex.lidar.client;

import com.lorrorex.lidar.LidarMod;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drops cloud points whose block changed. Changed positions are queued and swept
 * through the store over several ticks, a fixed number of slots per tick.
 */
@Mod.EventBusSubscriber(modid = LidarMod.MODID, value = Dist.CLIENT)
public final class CloudInvalidation {

    private static final int INTERVAL_TICKS = 20;

    /**
     * This is 262,144 store slots per tick, so a range of 600,000 sequence numbers takes three
     * ticks.
     */
    private static final int SLOTS_PER_TICK = 1 << 18;

    private static final LongOpenHashSet pending = new LongOpenHashSet();

    /**
     * -1 means no sweep has started yet, so the first eligible tick starts one at once.
     */
    private static long lastSweepTick = -1;

    private static LongOpenHashSet sweepBatch;
    private static long sweepCursorSeq;
    private static long sweepLimitSeq;

    private CloudInvalidation() {}

    public static void blockChanged(BlockPos pos) {
        synchronized (pending) {
            pending.add(pos.asLong());
        }
    }

    public static void clear() {
        synchronized (pending) {
            pending.clear();
        }
        sweepBatch = null;
        // Each world keeps its own game time, so the next one's first sweep starts at once.
        lastSweepTick = -1;
    }

    /** Slots left before the sweep in progress completes. */
    static long remainingSlots() {
        return sweepBatch == null ? 0 : Math.max(sweepLimitSeq - sweepCursorSeq, 0);
    }

    @SubscribeEvent
    static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        // While a batch is active, the interval check is bypassed and each tick advances the
        // cursor. Example: cursor 100 and limit 300,000 give a first chunk of 100 to 262,244, then
        // 262,244 to 300,000, after which the batch is dropped.
        if (sweepBatch != null) {
            long to = Math.min(sweepCursorSeq + SLOTS_PER_TICK, sweepLimitSeq);
            LidarClient.STORE.invalidateRange(sweepBatch, sweepCursorSeq, to);
            sweepCursorSeq = to;
            if (sweepCursorSeq >= sweepLimitSeq) {
                sweepBatch = null;
            }
            return;
        }

        long now = level.getGameTime();
        if (lastSweepTick >= 0 && now - lastSweepTick < INTERVAL_TICKS) {
            return;
        }
        lastSweepTick = now;

        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock lets blockChanged keep adding while the sweep
            // runs outside it.
            sweepBatch = new LongOpenHashSet(pending);
            pending.clear();
        }
        // The range is fixed when the batch starts, so points stored afterwards are not checked
        // against this batch.
        sweepCursorSeq = LidarClient.STORE.oldestSeq();
        sweepLimitSeq = LidarClient.STORE.endSeq();
    }
}
