#version 330

// Lidar point: size from the point's footprint at its distance (clamped to the pixel bounds),
// brightness fading with distance down to a floor.
// ColorModulator = {extinction per block, min brightness, min pixel size, signed max pixel size (sign: round)}
// ModelOffset.x = point footprint in blocks.

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform Globals {
    vec2 ScreenSize;
};

in vec3 Position;
in vec4 Color;

out vec4 vertexColor;
flat out float roundPoint;

void main() {
    vec4 viewPos = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPos;

    float distance = length(viewPos.xyz);
    float brightness = max(exp(-ColorModulator.x * distance), ColorModulator.y);
    vertexColor = vec4(Color.rgb * brightness, Color.a);

    float pixels = ModelOffset.x * ProjMat[1][1] * 0.5 * ScreenSize.y / max(gl_Position.w, 0.0001);
    gl_PointSize = clamp(pixels, ColorModulator.z, abs(ColorModulator.w));
    roundPoint = ColorModulator.w > 0.0 ? 1.0 : 0.0;
}
