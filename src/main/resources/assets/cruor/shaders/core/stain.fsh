#version 150

// Atlas texels: red = shade (scaled by 1.6), green = fill order, alpha = coverage.

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float Spread;
uniform float Soft;
uniform float Specular;
uniform vec3 SunDirection;
uniform float SunLight;
uniform vec3 SkyColor;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 localPos;
in vec3 eyePos;
in float fillLevel;
in float wetness;

out vec4 fragColor;

void main() {
    vec4 texel = texture(Sampler0, texCoord0);
    float alpha = texel.a;
    float crust = 1.0;
    if (fillLevel >= 0.0) {
        // A spreading stain shows the texels its level has reached.
        if (texel.a * 255.0 <= 1.0 || texel.g > fillLevel) discard;
        float inward = (fillLevel - texel.g) * Spread;
        if (Soft > 0.5) {
            alpha *= clamp(inward / 1.5, 0.0, 1.0);
            crust = 0.82 + 0.18 * clamp(inward / 3.0, 0.0, 1.0);
        } else if (inward < 1.0) {
            crust = 0.8;
        }
    }
    vec4 color = vec4(vertexColor.rgb * min(1.0, texel.r * 1.6 * crust), vertexColor.a * alpha) * ColorModulator;
    if (color.a < 0.004) discard;

    // Wet blood: a sun highlight and a little sky on the face.
    // Each vector is divided by its length floored above zero, so a degenerate one gives no NaN.
    vec3 n = cross(dFdx(localPos), dFdy(localPos));
    n /= max(length(n), 1e-8);
    vec3 toEye = eyePos - localPos;
    toEye /= max(length(toEye), 1e-6);
    if (dot(n, toEye) < 0.0) n = -n;
    vec3 halfway = toEye + SunDirection / max(length(SunDirection), 1e-6);
    halfway /= max(length(halfway), 1e-6);
    float wet = wetness * Specular;
    color.rgb += vec3(pow(max(dot(n, halfway), 0.0), 40.0) * SunLight * wet) + SkyColor * (0.08 * wet);

    float fog = vertexDistance <= FogStart ? 0.0
            : (vertexDistance < FogEnd ? smoothstep(FogStart, FogEnd, vertexDistance) : 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
