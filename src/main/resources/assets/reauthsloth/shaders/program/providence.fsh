#version 150

uniform sampler2D DiffuseSampler;
uniform float Saturation;
uniform float Radius;

in vec2 texCoord;
in vec2 oneTexel;

out vec4 fragColor;

void main() {
    vec2 d = oneTexel * Radius;
    vec3 c = (texture(DiffuseSampler, texCoord + d).rgb + texture(DiffuseSampler, texCoord - d).rgb) * 0.5;
    fragColor = vec4(mix(vec3(dot(c, vec3(0.299, 0.587, 0.114))), c, Saturation), 1.0);
}
