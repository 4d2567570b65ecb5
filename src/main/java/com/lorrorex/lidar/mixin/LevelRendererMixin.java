/*
 * Hooks the head of LevelRenderer's entity, block-entity, sky, cloud and weather methods and
 * cancels each one while WorldHiding.hidden() is true, so the vanilla work is skipped entirely
 * rather than filtered. The entity hook then replaces the vanilla pass with its own loop over
 * levelRenderState.entityRenderStates. That loop sends each state either to the entity render
 * dispatcher or to ScannerVisibility. A separate, non-cancelling hook on blockChanged passes
 * positions whose state changed to CloudInvalidation, whether or not hiding is on.
 */
package com.lorrorex.lidar.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lorrorex.lidar.WorldHiding;
import com.lorrorex.lidar.client.CloudInvalidation;
import com.lorrorex.lidar.client.ScannerVisibility;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Render mixin: while WorldHiding.hidden() is true, block entities, sky,
// clouds and weather are not drawn. Entities are submitted only when
// ScannerVisibility lets their body show; otherwise only their name tag is
// submitted.
@Mixin(LevelRenderer.class)
public class LevelRendererMixin {

    @Inject(method = "submitEntities", at = @At("HEAD"), cancellable = true)
    private void lidar$hideEntities(
            PoseStack poseStack,
            LevelRenderState levelRenderState,
            SubmitNodeCollector submitNodeCollector,
            CallbackInfo ci) {
        if (!WorldHiding.hidden()) {
            return; // vanilla, untouched
        }
        // Cancelling before the loop stops the vanilla method from also submitting, so each entity
        // is submitted at most once, by this loop.
        ci.cancel();
        // Entity positions are submitted relative to the camera.
        Vec3 camera = levelRenderState.cameraRenderState.pos;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (EntityRenderState entity : levelRenderState.entityRenderStates) {
            // Offsets are world position minus camera position: an entity at x=105.5 with the
            // camera at x=100.0 is submitted at x=5.5.
            double x = entity.x - camera.x();
            double y = entity.y - camera.y();
            double z = entity.z - camera.z();
            if (ScannerVisibility.showsBody(entity)) {
                // The camera render state goes along with the offsets, so the dispatcher gets the
                // same camera data that vanilla would pass.
                dispatcher.submit(entity, levelRenderState.cameraRenderState, x, y, z,
                        poseStack, submitNodeCollector);
            } else {
                // The body stays hidden; only the name tag is submitted.
                ScannerVisibility.submitNameTagOnly(entity, levelRenderState.cameraRenderState,
                        x, y, z, poseStack, submitNodeCollector);
            }
        }
    }

    @Inject(method = "submitBlockEntities", at = @At("HEAD"), cancellable = true)
    private void lidar$hideBlockEntities(
            PoseStack poseStack,
            LevelRenderState levelRenderState,
            SubmitNodeCollector submitNodeCollector,
            CallbackInfo ci) {
        if (WorldHiding.hidden()) {
            ci.cancel();
        }
    }

    @Inject(method = "addSkyPass", at = @At("HEAD"), cancellable = true)
    private void lidar$hideSky(
            FrameGraphBuilder frameGraphBuilder,
            CameraRenderState cameraRenderState,
            GpuBufferSlice fogBuffer,
            CallbackInfo ci) {
        if (WorldHiding.hidden()) {
            ci.cancel();
        }
    }

    @Inject(method = "addCloudsPass", at = @At("HEAD"), cancellable = true)
    private void lidar$hideClouds(
            FrameGraphBuilder frameGraphBuilder,
            CloudStatus cloudStatus,
            Vec3 cameraPosition,
            long gameTime,
            float partialTick,
            int cloudColor,
            float cloudHeight,
            int cloudRange,
            CallbackInfo ci) {
        if (WorldHiding.hidden()) {
            ci.cancel();
        }
    }

    @Inject(method = "addWeatherPass", at = @At("HEAD"), cancellable = true)
    private void lidar$hideWeather(FrameGraphBuilder frameGraphBuilder, GpuBufferSlice fogBuffer, CallbackInfo ci) {
        if (WorldHiding.hidden()) {
            ci.cancel();
        }
    }

    /**
     * Not cancellable: vanilla blockChanged still runs in full, and this only adds the cloud sweep
     * before it.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void lidar$dropChangedPoints(
            BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Points on a block that really changed are swept from the cloud.
        if (oldState != newState) {
            // The states are compared by reference, so a call that passes the same state instance
            // as old and new sweeps nothing.
            CloudInvalidation.blockChanged(pos);
        }
    }
}
