#version 150

// Vertex format NEW_ENTITY. Stains put their spread ramp in UV1 (x: ramp start minus build
// tick, y: ramp length in ticks, positive = eased) and their levels in Normal
// (x: level from, y: level to, negative = does not spread, z: wetness).

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float BuiltAgo;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec3 localPos;
out vec3 eyePos;
out float fillLevel;
out float wetness;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;

    vertexDistance = length(view.xyz);
    vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
    localPos = Position;
    eyePos = (inverse(ModelViewMat) * vec4(0.0, 0.0, 0.0, 1.0)).xyz;

    if (Normal.y < 0.0) {
        fillLevel = -1.0;
    } else {
        float ticks = abs(float(UV1.y));
        float t = ticks > 0.0 ? clamp((BuiltAgo - float(UV1.x)) / ticks, 0.0, 1.0) : 1.0;
        if (UV1.y > 0) t = 1.0 - (1.0 - t) * (1.0 - t);
        fillLevel = mix(Normal.x, Normal.y, t);
    }
    wetness = clamp(Normal.z, 0.0, 1.0);
}
