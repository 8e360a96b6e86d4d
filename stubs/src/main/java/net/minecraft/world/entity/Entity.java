// Stand-in for Minecraft's Entity: UUID, level, position, persistent data and permission level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Entity implements ScoreHolder {
    protected UUID uuid = UUID.randomUUID();
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private CompoundTag persistentData = new CompoundTag();

    protected Entity(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public abstract Component getName();

    public Component getDisplayName() { return getName(); }

    @Override public String getScoreboardName() { return getName().getString(); }

    public CompoundTag getPersistentData() { return persistentData; }

    protected int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    /**
     * Always 0 here, unlike Minecraft, where eye height comes from the entity's dimensions and
     * pose; subclasses override it.
     */
    public float getEyeHeight() { return 0; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
}
