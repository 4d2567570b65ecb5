// Stand-in for Mojang's render system (the game is not available here): the device, uniforms, samplers and the model-view matrix.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    /** The level's model-view matrix (camera rotation), set by the level renderer each frame. */
    public static final Matrix4f modelViewMatrix = new Matrix4f();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(modelViewMatrix);
    }

    /** Binds Projection (mat4 ProjMat: the fov option's perspective at the window's aspect) and Globals (vec2 ScreenSize). */
    public static void bindDefaultUniforms(RenderPass pass) {
        Window window = Minecraft.getInstance().getWindow();
        ByteBuffer projection = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
        projection.asFloatBuffer().put(new Matrix4f()
            .perspective((float) Math.toRadians(Minecraft.getInstance().options.fov().get()), (float) window.getWidth() / window.getHeight(), 0.05f, 1024f)
            .get(new float[16]));
        ByteBuffer globals = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder())
            .putFloat(0, window.getWidth()).putFloat(4, window.getHeight());
        pass.setUniform("Projection", slice("projection", projection));
        pass.setUniform("Globals", slice("globals", globals));
    }

    private static GpuBufferSlice slice(String label, ByteBuffer bytes) {
        return DEVICE.createBuffer(() -> label, 0, bytes).slice();
    }
}
