// Stand-in for Minecraft's TextureAtlasSprite: a region of an atlas that maps a model's 0..1 UVs
// into its own corner coordinates.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class TextureAtlasSprite {
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    /**
     * The game builds a sprite from its atlas and sprite contents; here the four corner
     * coordinates are passed directly.
     */
    public TextureAtlasSprite(float u0, float v0, float u1, float v1) {
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public VertexConsumer wrap(VertexConsumer consumer) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                consumer.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                consumer.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                consumer.setUv(u0 + (u1 - u0) * u, v0 + (v1 - v0) * v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                consumer.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                consumer.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                consumer.setNormal(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int color) {
                consumer.setColor(color);
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                consumer.setLineWidth(width);
                return this;
            }
        };
    }
}
