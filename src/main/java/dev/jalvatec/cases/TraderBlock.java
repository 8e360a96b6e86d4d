/*
 * A player-owned trade block on the AE network. It adds a two-line tooltip, opens a TraderMenu on
 * the server when used with an empty hand, and limits mining and removal to players who pass
 * canBreak. getDestroyProgress and onDestroyedByPlayer share that one check, so halting mining
 * progress and rejecting the final removal always agree.
 */
package dev.jalvatec.cases;

import appeng.block.AEBaseEntityBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/** Обменник предметов, работающий от МЭ сети. */
public final class TraderBlock extends AEBaseEntityBlock<TraderBlockEntity> {

    public TraderBlock() {
        super(metalProps().noOcclusion().explosionResistance(3_600_000f));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Позволяет обмениваться с другими игроками")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Подключается и работает напрямую от ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal("МЭ Системы").withStyle(ChatFormatting.AQUA)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The menu is opened only on the server and only when a block entity exists; on the client
        // the call just reports success.
        if (player instanceof ServerPlayer sp && getBlockEntity(level, pos) != null) {
            // The factory captures pos directly, and the same position is also written into the
            // menu-open payload sent to the client.
            sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new TraderMenu(id, inv, pos),
                Component.literal("Обменник")), buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    // сломать обменник может только владелец или оператор; без владельца — любой
    private boolean canBreak(BlockGetter level, BlockPos pos, Player player) {
        TraderBlockEntity be = getBlockEntity(level, pos);
        // Breaking is allowed when there is no block entity, no owner, or canEdit passes, meaning
        // a matching owner UUID or permission level 2.
        return be == null || be.owner == null || be.canEdit(player);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Returning zero progress means mining never advances for anyone else.
        return canBreak(level, pos, player) ? super.getDestroyProgress(state, player, level, pos) : 0;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        if (!canBreak(level, pos, player)) {
            // возвращаем блок клиенту
            level.sendBlockUpdated(pos, state, state, 3);
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }
}
