// Stand-in for Minecraft's EntityRenderer (the game is not available here): extracts an entity's render state and submits its body and name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> stateFactory;

    public EntityRenderer(Supplier<S> stateFactory) {
        this.stateFactory = stateFactory;
    }

    /** Stand-in entities have no previous-tick position to interpolate from, nor can they sneak (isDiscrete stays false). */
    public S createRenderState(T entity, float partialTick) {
        S state = stateFactory.get();
        Vec3 pos = entity.position();
        state.entityType = entity.getType();
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.nameTag = entity.getCustomName();
        state.nameTagAttachment = new Vec3(0, entity.getBbHeight(), 0);
        // Packed as block light << 4 | sky light << 20; the stand-in world has no block light.
        state.lightCoords = entity.level().getBrightness(LightLayer.SKY, BlockPos.containing(pos)) << 20;
        return state;
    }

    /** Called with the pose already at the entity's camera-relative position. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitEntityBody(state);
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords, camera);
        }
    }
}
