#version 330

// Action cam frame: each recording pixel is a ray of the output view (tangents), turned by the
// stabiliser warp and looked up in the drawn view; then sharpened and given grain.

uniform sampler2D InSampler;

layout(std140) uniform PropwashActionCam {
    vec4 Warp0;
    vec4 Warp1;
    vec4 Warp2;
    vec4 Tangents;  // output tanX, tanY, source tanX, tanY
    vec4 Sizes;     // target width, height, source width, height
    vec4 Look;      // sharpness, noise, seed
};

in vec2 texCoord;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233)) + Look.z) * 43758.5453);
}

void main() {
    vec3 ray = mat3(Warp0.xyz, Warp1.xyz, Warp2.xyz) * vec3((texCoord * 2.0 - 1.0) * Tangents.xy, -1.0);
    vec2 uv = (ray.xy / max(-ray.z, 1.0e-4)) / Tangents.zw * 0.5 + 0.5;
    vec2 texel = 1.0 / Sizes.zw;
    vec3 c = texture(InSampler, uv).rgb;
    vec3 blur = (texture(InSampler, uv + vec2(texel.x, 0.0)).rgb + texture(InSampler, uv - vec2(texel.x, 0.0)).rgb
            + texture(InSampler, uv + vec2(0.0, texel.y)).rgb + texture(InSampler, uv - vec2(0.0, texel.y)).rgb) * 0.25;
    c += (c - blur) * Look.x;
    c += (hash(gl_FragCoord.xy) - 0.5) * Look.y;
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
