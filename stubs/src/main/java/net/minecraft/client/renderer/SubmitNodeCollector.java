// Stand-in for Minecraft's submit collector (the game is not available here): records the entity bodies and name tags submitted in a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class SubmitNodeCollector {
    /** A submitted name tag: its translated text and world position. */
    public record NameTag(String text, Vec3 position) {
    }

    public final List<EntityRenderState> bodies = new ArrayList<>();
    public final List<NameTag> nameTags = new ArrayList<>();

    public void submitEntityBody(EntityRenderState state) {
        bodies.add(state);
    }

    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int yOffset, Component text, boolean seeThrough,
                              int lightCoords, CameraRenderState camera) {
        Vector3f at = attachment == null ? new Vector3f() : new Vector3f((float) attachment.x, (float) attachment.y, (float) attachment.z);
        poseStack.last().pose().transformPosition(at);
        nameTags.add(new NameTag(text.getString(), camera.pos.add(at.x, at.y, at.z)));
    }
}
