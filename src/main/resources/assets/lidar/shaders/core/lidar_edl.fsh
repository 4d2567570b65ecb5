#version 330

// Eye-dome lighting: darkens a pixel by how much farther it is than its neighbours in the depth
// buffer. The result is multiplied onto the frame, so white leaves the pixel unchanged.
// ColorModulator = {strength, radius in pixels, unused, unused}

uniform sampler2D InSampler;

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Globals {
    vec2 ScreenSize;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(InSampler, texCoord).r;
    if (depth >= 1.0) {
        fragColor = vec4(1.0);
        return;
    }
    vec2 texel = ColorModulator.y / ScreenSize;
    vec2 offsets[8] = vec2[](vec2(1, 0), vec2(-1, 0), vec2(0, 1), vec2(0, -1),
                             vec2(0.7071, 0.7071), vec2(-0.7071, 0.7071), vec2(0.7071, -0.7071), vec2(-0.7071, -0.7071));
    float center = log2(depth);
    float response = 0.0;
    for (int i = 0; i < 8; i++) {
        float neighbour = texture(InSampler, texCoord + offsets[i] * texel).r;
        response += max(0.0, center - log2(neighbour));
    }
    float shade = exp(-response / 8.0 * ColorModulator.x * 300.0);
    fragColor = vec4(vec3(shade), 1.0);
}
