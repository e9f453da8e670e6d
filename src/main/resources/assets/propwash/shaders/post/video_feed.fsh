#version 330

// The FPV video feed look: analog (mode 0) or digital (mode 1) breakup applied to the captured
// frame inside the image area; HistorySampler holds the previous capture for held codec blocks.

uniform sampler2D InSampler;
uniform sampler2D HistorySampler;

layout(std140) uniform PropwashVideo {
    vec4 Frame;     // time (s), seed, width, height
    vec4 Signal;    // mode, brightness, no signal, no-signal black
    vec4 Analog;    // bleed (px), scanlines, vignette, noise contrast
    vec4 Glitch;    // glitch, glitch seed, sparkle, line jitter
    vec4 Chroma;    // desaturation, chroma bands, band phase, chroma noise
    vec4 Sync;      // noise, sync shift, shift top, shift bottom
    vec4 Roll;      // roll, block seed, resolution
    vec4 Digital;   // blockiness, block size (px), blur (px), posterize
    vec4 Area;      // image area: x, y, width, height as shares of the screen
};

in vec2 texCoord;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec3 pick(vec2 uv) {
    vec2 texel = 1.0 / Frame.zw;
    vec3 c = texture(InSampler, uv).rgb;
    if (Digital.z > 0.0) {
        c = (c + texture(InSampler, uv + vec2(Digital.z, 0.0) * texel).rgb
                + texture(InSampler, uv - vec2(Digital.z, 0.0) * texel).rgb
                + texture(InSampler, uv + vec2(0.0, Digital.z) * texel).rgb
                + texture(InSampler, uv - vec2(0.0, Digital.z) * texel).rgb) * 0.2;
    }
    if (Analog.x > 0.0) {
        // colour smears to the right while the brightness stays put
        vec3 bled = texture(InSampler, uv - vec2(Analog.x * texel.x, 0.0)).rgb;
        float luma = dot(c, vec3(0.299, 0.587, 0.114));
        c = luma + (bled - dot(bled, vec3(0.299, 0.587, 0.114)));
    }
    return c;
}

void main() {
    vec2 local = (texCoord - Area.xy) / Area.zw;
    if (any(lessThan(local, vec2(0.0))) || any(greaterThan(local, vec2(1.0)))) {
        fragColor = vec4(texture(InSampler, texCoord).rgb, 1.0);
        return;
    }
    float t = Frame.x + Frame.y;
    vec2 uv = local;
    float line = floor(uv.y * Frame.w);
    uv.y = fract(uv.y + Roll.x);
    if (uv.y >= Sync.z && uv.y <= Sync.w) uv.x += Sync.y;
    uv.x += (hash(vec2(line, t)) - 0.5) * Glitch.w;
    float band = floor(uv.y * 24.0);
    if (hash(vec2(band, Glitch.y)) < Glitch.x) uv.x += (hash(vec2(band, Glitch.y + 1.0)) - 0.5) * 0.1;
    if (Roll.z < 1.0) uv = (floor(uv * Frame.zw * Roll.z) + 0.5) / (Frame.zw * Roll.z);
    vec2 screen = Area.xy + uv * Area.zw;
    vec3 c = pick(screen);

    if (Digital.x > 0.0 && Digital.y > 0.0) {
        vec2 block = floor(uv * Frame.zw / Digital.y);
        float h = hash(block + Roll.y);
        vec2 centre = Area.xy + (block + 0.5) * Digital.y / Frame.zw * Area.zw;
        if (h < Digital.x * 0.5) c = texture(HistorySampler, screen).rgb;
        else if (h < Digital.x) c = texture(InSampler, centre).rgb;
    }

    float luma = dot(c, vec3(0.299, 0.587, 0.114));
    c = mix(c, vec3(luma), Chroma.x);
    c += Chroma.y * 0.1 * vec3(sin(uv.y * 40.0 + Chroma.z), sin(uv.y * 40.0 + Chroma.z + 2.1), sin(uv.y * 40.0 + Chroma.z + 4.2));
    c += (vec3(hash(uv + t), hash(uv + t + 1.0), hash(uv + t + 2.0)) - 0.5) * Chroma.w;

    float snow = (hash(gl_FragCoord.xy + t * 61.0) - 0.5) * Analog.w + 0.5;
    c = mix(c, vec3(snow), Sync.x);
    if (hash(gl_FragCoord.xy * 1.7 + t) < Glitch.z * 0.02) c = vec3(1.0);
    c *= 1.0 - Analog.y * 0.5 * (0.5 + 0.5 * sin(gl_FragCoord.y * 3.14159));
    vec2 edge = local - 0.5;
    c *= 1.0 - Analog.z * dot(edge, edge) * 2.0;
    c *= Signal.y;
    if (Digital.w > 0.0 && Digital.w < 1.0) {
        float levels = mix(32.0, 2.0, Digital.w);
        c = floor(c * levels + 0.5) / levels;
    }
    vec3 noSignal = Signal.w > 0.5 ? vec3(0.0) : vec3(snow);
    c = mix(c, noSignal, Signal.z);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
