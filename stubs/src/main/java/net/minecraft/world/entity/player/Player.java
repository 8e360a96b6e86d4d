// Stand-in for Minecraft's Player: game profile, 36-slot inventory, open menu, drops and block reach.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    protected Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /**
     * The off hand always gives an empty stack here, unlike Minecraft, which returns the offhand
     * slot's item.
     */
    public ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelected() : ItemStack.EMPTY;
    }

    public void closeContainer() { containerMenu = inventoryMenu; }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override public float getEyeHeight() { return 1.62f; }

    public double blockInteractionRange() { return 4.5; }

    public boolean canInteractWithBlock(BlockPos pos, double distance) {
        double range = blockInteractionRange() + distance;
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, 0), eye.x - (pos.getX() + 1));
        double dy = Math.max(Math.max(pos.getY() - eye.y, 0), eye.y - (pos.getY() + 1));
        double dz = Math.max(Math.max(pos.getZ() - eye.z, 0), eye.z - (pos.getZ() + 1));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /**
     * Only logs and returns an item entity that is never added to the level, unlike Minecraft,
     * where the dropped item enters the world.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        Host.out("[drop " + gameProfile.getName() + "] " + stack.getCount() + " x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
    }
}
