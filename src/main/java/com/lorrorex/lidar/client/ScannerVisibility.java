package com.lorrorex.lidar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lorrorex.lidar.Config;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Decides which entities the scanner view still draws: item entities and display entities may show
 * their body, each behind its own config switch, and name tags may be drawn on their own.
 */
public final class ScannerVisibility {
    /** Vertical offset between the score line and the name tag drawn above it. */
    private static final float SECOND_LINE_OFFSET = 0.25875F;

    private ScannerVisibility() {}

    /** Whether an entity with this render state is drawn with its body in the scanner view. */
    public static boolean showsBody(EntityRenderState state) {
        if (state instanceof ItemEntityRenderState) {
            return Config.scannerShowItems;
        }
        if (state instanceof DisplayEntityRenderState) {
            return Config.scannerShowDisplays;
        }
        // All other entity types never show their body, whatever the config says.
        return false;
    }

    /**
     * Submits only the score line and name tag of an entity, at the given position, when name tags
     * are enabled and the entity has either.
     */
    public static void submitNameTagOnly(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                                         PoseStack poseStack, SubmitNodeCollector collector) {
        // Returns before pushPose, so the pose stack stays balanced when nothing is drawn.
        if (!Config.scannerShowNameTags || (state.nameTag == null && state.scoreText == null)) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        boolean seeThrough = !state.isDiscrete;
        if (state.scoreText != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.scoreText, seeThrough, state.lightCoords, camera);
            // The score line sits at the base position and the name tag is lifted above it.
            // Without a score line, the name tag takes the base position.
            poseStack.translate(0.0F, SECOND_LINE_OFFSET, 0.0F);
        }
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, seeThrough, state.lightCoords, camera);
        }
        // Undoes the translation, so the caller's pose is unchanged.
        poseStack.popPose();
    }
}
