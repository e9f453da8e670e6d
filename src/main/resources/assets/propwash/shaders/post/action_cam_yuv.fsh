#version 330

// Packs the recording frame as I420: each RGBA8 texel holds four consecutive bytes of the
// plane data, the luma plane first, then the U and V planes at half resolution (BT.709, limited range).

uniform sampler2D FrameSampler;

layout(std140) uniform PropwashActionCamPack {
    vec4 Size;  // frame width, height, packed width, packed height
};

in vec2 texCoord;

out vec4 fragColor;

vec3 rgbAt(ivec2 p) {
    return texelFetch(FrameSampler, p, 0).rgb;
}

float sampleByte(int index) {
    int w = int(Size.x);
    int h = int(Size.y);
    if (index < w * h) {
        return dot(rgbAt(ivec2(index % w, index / w)), vec3(0.1826, 0.6142, 0.0620)) + 16.0 / 255.0;
    }
    int c = index - w * h;
    int quarter = (w / 2) * (h / 2);
    bool v = c >= quarter;
    c = v ? c - quarter : c;
    ivec2 p = ivec2(c % (w / 2), c / (w / 2)) * 2;
    vec3 rgb = (rgbAt(p) + rgbAt(p + ivec2(1, 0)) + rgbAt(p + ivec2(0, 1)) + rgbAt(p + ivec2(1, 1))) * 0.25;
    vec3 weights = v ? vec3(0.4392, -0.3989, -0.0403) : vec3(-0.1006, -0.3386, 0.4392);
    return dot(rgb, weights) + 128.0 / 255.0;
}

void main() {
    ivec2 t = ivec2(gl_FragCoord.xy);
    int base = t.y * int(Size.x) + t.x * 4;
    fragColor = vec4(sampleByte(base), sampleByte(base + 1), sampleByte(base + 2), sampleByte(base + 3));
}
