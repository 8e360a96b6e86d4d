// Stand-in for Minecraft's AbstractTexture: a GPU texture (filtering is a rendering no-op here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean blur, boolean mipmap) {}

    @Override public void close() {}
}
