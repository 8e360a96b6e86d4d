// Stand-in for Minecraft's ServerLevel: the server's overworld with its saved-data storage; blocks and block entities saved as <world>/blocks.dat.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import host.Loopback;
import java.io.IOException;
import java.nio.file.*;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path blocksFile;

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(false, server.registryAccess());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data").toFile(), server.registryAccess());
        this.blocksFile = worldDir.resolve("blocks.dat");
    }

    @Override public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /**
     * This counts ticks since this server object was made, so it restarts at zero each run, unlike
     * Minecraft's game time, which is saved with the world.
     */
    @Override public long getGameTime() { return server.getTickCount(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed) sendBlockUpdated(pos, state, state, flags);
        return changed;
    }

    /** Sends the block and its block entity's update tag to the client's copy of the level, as the chunk updates do. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ServerPlayer to = Loopback.clientPlayer;
        if (to == null) return;
        Loopback.deliver(to, () -> {
            // Read at delivery, as the chunk's changes are sent at the end of the tick (after setPlacedBy).
            BlockState state = getBlockState(pos);
            BlockEntity be = getBlockEntity(pos);
            CompoundTag tag = be == null ? null : be.getUpdateTag(registryAccess());
            Level client = Minecraft.getInstance().level;
            if (client == null) return;
            client.setBlock(pos, state, 19);
            if (tag != null && client.getBlockEntity(pos) instanceof BlockEntity copy) copy.handleUpdateTag(tag, client.registryAccess());
        });
    }

    /** Sends every placed block to a freshly bound client, as chunk loading does on login. */
    public void sendAllBlocks() { blocks.keySet().forEach(pos -> sendBlockUpdated(pos, null, null, 3)); }

    public void loadBlocks() {
        if (!Files.exists(blocksFile)) return;
        try {
            for (Tag t : NbtIo.readCompressed(blocksFile, NbtAccounter.unlimitedHeap()).getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                BlockPos pos = new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z"));
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(c.getString("id")));
                // Only the block id is stored, so every block comes back in its default state,
                // whereas Minecraft's chunk storage keeps the full state with its properties.
                BlockState state = block.defaultBlockState();
                blocks.put(pos, state);
                if (block instanceof EntityBlock eb && eb.newBlockEntity(pos, state) instanceof BlockEntity be) {
                    be.setLevel(this);
                    be.loadWithComponents(c.getCompound("entity"), registryAccess());
                    setBlockEntity(be);
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().error("Could not load {}", blocksFile, e);
        }
    }

    public void save() {
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag c = new CompoundTag();
            c.putInt("x", pos.getX());
            c.putInt("y", pos.getY());
            c.putInt("z", pos.getZ());
            c.putString("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            BlockEntity be = getBlockEntity(pos);
            if (be != null) c.put("entity", be.saveWithoutMetadata(registryAccess()));
            list.add(c);
        });
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        try {
            Files.createDirectories(blocksFile.getParent());
            NbtIo.writeCompressed(root, blocksFile);
        } catch (IOException e) {
            LogUtils.getLogger().error("Could not save {}", blocksFile, e);
        }
        dataStorage.save();
    }
}
