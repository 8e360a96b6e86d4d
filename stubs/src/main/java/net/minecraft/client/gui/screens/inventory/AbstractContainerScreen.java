// Stand-in for Minecraft's AbstractContainerScreen: a menu screen laid out around its slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;
import host.Loopback;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override public T getMenu() { return menu; }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            g.renderItem(slot.getItem(), slot.x, slot.y);
            if (isHovering(slot, mouseX, mouseY)) hoveredSlot = slot;
        }
        renderLabels(g, mouseX, mouseY);
        g.pose().popPose();
    }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBg(g, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Only the title is drawn here; Minecraft's screen also draws the player inventory label.
        g.drawString(font, title, 8, 6, 0x404040, false);
    }

    protected void renderTooltip(GuiGraphics g, int x, int y) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) g.renderTooltip(font, hoveredSlot.getItem(), x, y);
    }

    private boolean isHovering(Slot slot, double x, double y) {
        double mx = x - leftPos, my = y - topPos;
        return mx >= slot.x - 1 && mx < slot.x + 17 && my >= slot.y - 1 && my < slot.y + 17;
    }

    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        return x < left || y < top || x >= left + imageWidth || y >= top + imageHeight;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (super.mouseClicked(x, y, button)) return true;
        for (Slot slot : menu.slots) {
            if (isHovering(slot, x, y)) {
                slotClicked(slot, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        // A click outside every slot does nothing here; Minecraft's screen throws out the carried
        // stack when the click lands outside the window.
        return false;
    }

    /** Sends the click to the server's menu, as the click packet does; the carried stack comes back to this menu. */
    protected void slotClicked(Slot slot, int button, ClickType type) {
        ServerPlayer sp = Loopback.clientPlayer;
        sp.server.execute(() -> {
            sp.containerMenu.clicked(slot.index, button, type, sp);
            ItemStack carried = sp.containerMenu.getCarried();
            Loopback.deliver(sp, () -> menu.setCarried(carried));
        });
    }

    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override public boolean isPauseScreen() { return false; }
}
