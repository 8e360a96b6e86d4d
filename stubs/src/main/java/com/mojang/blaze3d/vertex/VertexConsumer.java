// Stand-in for Blaze3D's VertexConsumer: the vertex sink type (no vertices are kept).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
