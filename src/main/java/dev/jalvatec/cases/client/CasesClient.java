/*
 * Client entry point for the cases mod: init wires up the key, the menu screen, the block-entity
 * renderer and several game-event listeners. The static on* methods take server packets and pass
 * them to the matching screen when it is open. data keeps the last case list even when no shop is
 * showing. Outgoing requests go through PacketDistributor.sendToServer, and replies come back
 * through onCases, onResult, onBasket, onEditor and onOpenShop.
 */
package dev.jalvatec.cases.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.jalvatec.cases.DailyNet;
import dev.jalvatec.cases.JalvatecCases;
import dev.jalvatec.cases.Net;
import dev.jalvatec.cases.TraderBlockEntity;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CasesClient {

    // 293 — клавиша F4
    private static final KeyMapping OPEN = new KeyMapping("key.jalvatec_cases.shop",
            InputConstants.Type.KEYSYM, 293, "key.categories.jalvatec_cases");

    /** Последние данные витрины от сервера. */
    static Net.CasesData data;

    private CasesClient() {}

    /**
     * Registration listeners go on the mod bus that is passed in, while gameplay listeners go on
     * the global NeoForge bus.
     */
    public static void init(IEventBus modBus) {
        BalanceHud.init();
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(OPEN));
        modBus.addListener((RegisterMenuScreensEvent e) -> e.register(
                JalvatecCases.TRADER_MENU.get(),
                (menu, inventory, title) -> new TraderScreen(menu, inventory, title)));
        // The provider ignores its context and returns renderTrader as the renderer for every
        // trader block entity.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(JalvatecCases.TRADER_BE.get(),
                        ctx -> CasesClient::renderTrader));
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            // Items with no unit price (null) get no extra tooltip line.
            Integer min = AuctionScreen.unitPrice(e.getItemStack());
            if (min != null) {
                e.getToolTip().add(Component.literal("Минимальная цена: ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(coins(min)).withStyle(ChatFormatting.GREEN)));
            }
        });
        // Обычное меню паузы заменяем своим.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening e) -> {
            // Only a pause screen that actually shows its menu is replaced.
            if (e.getNewScreen() instanceof PauseScreen p && p.showsPauseMenu()) {
                e.setNewScreen(new PauseMenu());
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            // Пока открыто своё меню паузы, прицел не рисуем.
            if (e.getName().equals(VanillaGuiLayers.CROSSHAIR)
                    && Minecraft.getInstance().screen instanceof PauseMenu) {
                e.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Draining every queued click keeps presses from replaying on later ticks. Once the
            // first click opens the shop, screen is no longer null, so the rest are dropped.
            // Nothing opens outside a world or over another screen.
            while (OPEN.consumeClick()) {
                if (mc.player != null && mc.screen == null) {
                    mc.setScreen(new ShopScreen());
                }
            }
            // Прячем тост-предупреждение о небезопасном сервере.
            if (mc.player != null) {
                // This runs on every tick while in a world, so the warning is hidden soon after it
                // appears.
                var warning = mc.getToasts().getToast(SystemToast.class,
                        SystemToast.SystemToastId.UNSECURE_SERVER_WARNING);
                if (warning != null) warning.forceHide();
            }
        });
    }

    /**
     * Draws the trader's display item floating over the block: it bobs by 0.04 blocks on a sine of
     * game time and spins two degrees per tick. Example: at t = 100 the angle is 200 degrees.
     * Empty stacks and blocks without a level draw nothing.
     */
    private static void renderTrader(TraderBlockEntity be, float partialTick, PoseStack pose,
                                     MultiBufferSource buffers, int light, int overlay) {
        ItemStack stack = be.displayItem();
        if (stack.isEmpty()) return;
        var level = be.getLevel();
        if (level == null) return;
        double t = level.getGameTime() + partialTick;
        pose.pushPose();
        pose.translate(0.5, 0.55 + Math.sin(t / 10.0) * 0.04, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees((float) (t % 360.0 * 2.0)));
        pose.scale(0.6f, 0.6f, 0.6f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, overlay, pose, buffers, level, 0);
        pose.popPose();
    }

    static String coins(long n) {
        // Picks the Russian plural form from the last one and two digits: 1 and 21 give монета, 2
        // to 4 and 23 give монеты, and 5 and 11 to 14 give монет.
        long m10 = n % 10, m100 = n % 100;
        String word = m10 == 1 && m100 != 11 ? "монета"
                : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? "монеты" : "монет";
        // Groups thousands with spaces, so 1234567 becomes "1 234 567 монет".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ') + " " + word;
    }

    static void request() {
        PacketDistributor.sendToServer(new Net.RequestCases());
    }

    static void open(String caseId, int count) {
        PacketDistributor.sendToServer(new Net.OpenCase(caseId, count));
    }

    public static void onCases(Net.CasesData p) {
        // Stored even when no shop is open; it is forwarded only to a shop that is on screen.
        data = p;
        if (Minecraft.getInstance().screen instanceof ShopScreen shop) shop.onData(p);
    }

    public static void onOpenShop(Net.OpenShop p) {
        ShopScreen shop = new ShopScreen();
        // The screen is set before openCase so that the case opens inside the newly shown shop. An
        // empty caseId only shows the shop.
        Minecraft.getInstance().setScreen(shop);
        if (!p.caseId().isEmpty()) shop.openCase(p.caseId());
    }

    public static void onEditor(Net.EditorData p) {
        // An editor that is already open is refreshed in place; otherwise a new editor is opened
        // with this data.
        if (Minecraft.getInstance().screen instanceof CaseEditorScreen editor) {
            editor.onData(p);
        } else {
            Minecraft.getInstance().setScreen(new CaseEditorScreen(p));
        }
    }

    public static void onResult(Net.CaseResult p) {
        // Results that arrive after the shop has been closed are dropped.
        if (Minecraft.getInstance().screen instanceof ShopScreen shop) shop.onResult(p);
    }

    static void openBasket(String caseId) {
        PacketDistributor.sendToServer(new DailyNet.OpenBasketCase(caseId));
    }

    public static void onBasket(DailyNet.BasketData p) {
        // Basket data is likewise dropped unless the shop is on screen.
        if (Minecraft.getInstance().screen instanceof ShopScreen shop) shop.onBasket(p);
    }
}
