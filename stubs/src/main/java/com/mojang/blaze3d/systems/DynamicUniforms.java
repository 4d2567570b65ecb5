// Stand-in for Mojang's dynamic uniform writer (the game is not available here): packs a DynamicTransforms block into a buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class DynamicUniforms {
    /** std140 block: mat4 ModelViewMat; vec4 ColorModulator; vec3 ModelOffset (padded); mat4 TextureMat. */
    public static final int SIZE = 64 + 16 + 16 + 64;

    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        return writeTransform(modelView, new Vector4f(1, 1, 1, 1));
    }

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
        return writeTransform(modelView, colorModulator, new Vector3f(), new Matrix4f());
    }

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        ByteBuffer bytes = ByteBuffer.allocate(SIZE).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(modelView.get(new float[16]))
            .put(new float[] {colorModulator.x(), colorModulator.y(), colorModulator.z(), colorModulator.w()})
            .put(new float[] {modelOffset.x(), modelOffset.y(), modelOffset.z(), 0})
            .put(textureMatrix.get(new float[16]));
        return RenderSystem.getDevice().createBuffer(() -> "dynamic transforms", 0, bytes).slice();
    }
}
