#version 330

// The drone's headlight: a cone along the view axis, lit from the scene depth through the
// inverse projection, fading with distance.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform PropwashHeadlight {
    mat4 InverseProjection;
    vec4 Light;   // rgb colour, gain
    vec4 Cone;    // cos inner, cos outer, base level, 1 for a 0..1 depth range
    vec4 Params;  // reach (blocks), falloff distance, strength cap, sky depth margin
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 scene = texture(InSampler, texCoord).rgb;
    float depth = texture(DepthSampler, texCoord).r;
    if (depth >= 1.0 - Params.w) {
        fragColor = vec4(scene, 1.0);
        return;
    }
    float z = Cone.w > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 view = InverseProjection * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    vec3 pos = view.xyz / view.w;
    float dist = length(pos);
    float cone = smoothstep(Cone.y, Cone.x, dot(pos / max(dist, 1.0e-4), vec3(0.0, 0.0, -1.0)));
    float fade = clamp(1.0 - dist / Params.x, 0.0, 1.0) / (1.0 + dist / Params.y);
    float light = min(Light.w * (Cone.z + cone * fade), Params.z);
    fragColor = vec4(scene + scene * Light.rgb * light + Light.rgb * light * 0.05, 1.0);
}
