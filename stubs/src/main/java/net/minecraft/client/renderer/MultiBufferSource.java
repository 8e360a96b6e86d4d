// Stand-in for Minecraft's MultiBufferSource: vertex buffers by render type (nothing is buffered here).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /**
         * Flushes nothing here.
         */
        public void endBatch() {}
    }
}
