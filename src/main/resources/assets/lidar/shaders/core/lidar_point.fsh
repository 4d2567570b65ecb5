#version 330

in vec4 vertexColor;
flat in float roundPoint;

out vec4 fragColor;

void main() {
    // Round points drop the corners of the square sprite.
    if (roundPoint > 0.5 && length(gl_PointCoord - vec2(0.5)) > 0.5) {
        discard;
    }
    fragColor = vertexColor;
}
