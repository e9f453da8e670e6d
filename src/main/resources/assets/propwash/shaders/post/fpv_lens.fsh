#version 330

// Fisheye optics: each image pixel at distance r from the image centre shows the ray at the
// angle theta with r = focal * map(theta, bend) (FisheyeLens); the ray is looked up in the flat
// camera frame, which spans tanX/tanY. Outside the coverage circle the picture is black.

uniform sampler2D InSampler;

layout(std140) uniform PropwashLens {
    vec4 View;   // width, height, 1/width, 1/height
    vec4 Area;   // image area: x, y, width, height as shares of the screen
    vec4 Lens;   // focal (px), circle radius (px), tanX, tanY
    vec4 Extra;  // edge softness (px), bend
};

in vec2 texCoord;

out vec4 fragColor;

float unmap(float r, float bend) {
    if (abs(bend) < 1.0e-6) return r;
    if (bend > 0.0) { float b = sqrt(bend); return atan(b * r) / b; }
    float a = sqrt(-bend);
    float x = min(a * r, 0.999999);
    return 0.5 * log((1.0 + x) / (1.0 - x)) / a;
}

void main() {
    vec2 centre = (Area.xy + Area.zw * 0.5) * View.xy;
    vec2 p = gl_FragCoord.xy - centre;
    float r = length(p);
    float theta = min(unmap(r / Lens.x, Extra.y), 1.5);
    vec2 dir = r > 0.0 ? p / r : vec2(0.0);
    vec2 ndc = dir * tan(theta) / Lens.zw;
    vec3 color = texture(InSampler, ndc * 0.5 + 0.5).rgb;
    float inside = clamp((Lens.y - r) / max(Extra.x, 1.0e-3) + 0.5, 0.0, 1.0);
    fragColor = vec4(color * inside, 1.0);
}
