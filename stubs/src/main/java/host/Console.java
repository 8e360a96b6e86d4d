// Host console: reads the launcher's console lines (DESIGN section 5) and drives the server and client stand-ins.
package host;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.me.Grid;
import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiStack;
import java.util.Arrays;
import java.util.Optional;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;

final class Console {
    private final Launcher game;

    Console(Launcher game) {
        this.game = game;
    }

    void run(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        Host.out("> " + line);
        if (line.startsWith("/")) {
            Minecraft.getInstance().getConnection().sendCommand(line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        String rest = line.substring(a[0].length()).stripLeading();
        switch (a[0]) {
            case "console" -> game.command(game.server.createCommandSourceStack(), rest);
            case "complete" -> game.complete(Loopback.clientPlayer.createCommandSourceStack(), rest);
            case "join" -> join(a[1], a.length > 3 && a[2].equals("op") ? Integer.parseInt(a[3]) : 0);
            case "leave" -> game.server.getPlayerList().leave(player(a[1]));
            case "play" -> play(a[1]);
            case "op" -> game.server.getPlayerList().setOp(player(a[1]), Integer.parseInt(a[2]));
            case "wait" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    game.tick();
                    Launcher.sleep(50);
                }
            }
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])),
                        a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!Loopback.clientPlayer.getInventory().add(stack)) Loopback.clientPlayer.drop(stack, false);
            }
            case "inv" -> {
                var inv = Loopback.clientPlayer.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (!s.isEmpty()) Host.out("[inv " + i + "] " + s.getCount() + " x "
                            + BuiltInRegistries.ITEM.getKey(s.getItem()) + " " + s.getHoverName().getString());
                }
            }
            case "score" -> game.server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(a[2]),
                    objective(a[1])).set(Integer.parseInt(a[3]));
            case "site" -> {
                if (a[1].equals("down")) game.site.down();
                else game.site.up();
                Host.out("[site] " + a[1]);
            }
            case "key" -> ClientDriver.key(a[1]);
            case "type" -> ClientDriver.type(rest);
            case "move" -> ClientDriver.move(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "click" -> {
                if (!ClientDriver.click(rest)) Host.out("[click] no \"" + rest + "\" on the screen");
            }
            case "clickat" -> ClientDriver.clickAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "scroll" -> ClientDriver.scroll(Double.parseDouble(a[1]));
            case "screen" -> Host.out(ClientDriver.screen());
            case "hud" -> Host.out(ClientDriver.hud());
            case "toast" -> ClientDriver.toastUnsecure();
            case "pick" -> { // the file the stand-in zenity (stubs/bin) answers the next file dialog with
                try {
                    java.nio.file.Files.writeString(java.nio.file.Path.of(System.getenv("ZENITY_PICK")),
                            java.nio.file.Path.of(rest).toAbsolutePath().toString());
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            case "place" -> place(a[1], pos(a, 2));
            case "use", "break", "wrench" -> block(a[0], pos(a, 1));
            case "render" -> {
                if (!ClientDriver.render(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])))
                    Host.out("[render] no block entity renderer at " + rest);
            }
            case "me" -> me(a);
            case "jei" -> jei(stack(a[1]));
            case "emi" -> emi(stack(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            default -> Host.out("[console] unknown line: " + line + " (" + Arrays.toString(a) + ")");
        }
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static ItemStack stack(String id) { return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))); }

    /** Places the block (by id or path) as the client's player would: the block, then its placement hook. */
    private void place(String id, BlockPos pos) {
        ServerPlayer p = Loopback.clientPlayer;
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            if (!key.toString().equals(id) && !key.getPath().equals(id)) continue;
            // Sets the block's default state with flags 3, then calls setPlacedBy. Vanilla
            // placement from an item instead asks the block for its placement state, such as its
            // facing, and uses up the item; neither happens here.
            BlockState state = block.defaultBlockState();
            p.level().setBlock(pos, state, 3);
            block.setPlacedBy(p.level(), pos, state, p, new ItemStack(block.asItem()));
            Host.out("[place] " + key + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " by " + p.getGameProfile().getName());
            return;
        }
        Host.out("[place] no block " + id);
    }

    /** The client's player walks up to the block and uses, breaks (survival, as far as the destroy progress allows) or wrenches the block. */
    private void block(String how, BlockPos pos) {
        ServerPlayer p = Loopback.clientPlayer;
        p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5); // walks up to the block first
        Level level = p.level();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        String at = "[" + how + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "] ";
        if (how.equals("use")) {
            // Only the empty-hand use runs here. Vanilla first offers the held item to the block
            // through useItemOn, and may then fall back to the item's own useOn.
            Host.out(at + state.useWithoutItem(level, p, hit));
        } else if (how.equals("break")) {
            float progress = state.getDestroyProgress(p, level, pos);
            // Any positive progress breaks the block at once here, while vanilla survival mining
            // adds this per-tick progress until it reaches 1. Calling onDestroyedByPlayer alone
            // also skips the drops that vanilla's later playerDestroy step yields.
            boolean broken = progress > 0 && state.getBlock().onDestroyedByPlayer(state, level, pos, p, true, level.getFluidState(pos));
            Host.out(at + "progress " + progress + ", " + (broken ? "broken" : "the block stays"));
        } else if (level.getBlockEntity(pos) instanceof appeng.blockentity.AEBaseBlockEntity be) {
            Host.out(at + be.disassembleWithWrench(p, level, hit, ItemStack.EMPTY) + ", "
                    + (level.getBlockState(pos).isAir() ? "taken" : "the block stays"));
        } else {
            Host.out(at + "nothing to wrench");
        }
    }

    /** The overworld's ME storage: add items, list, capacity, power. */
    private void me(String[] a) {
        Grid grid = Grid.of(game.server.overworld());
        switch (a[1]) {
            case "add" -> grid.insert(AEItemKey.of(stack(a[2])), Long.parseLong(a[3]), Actionable.MODULATE, null);
            case "capacity" -> grid.capacity = Long.parseLong(a[2]);
            case "off", "on" -> grid.powered = a[1].equals("on");
            default -> { }
        }
        Host.out("[me] " + (grid.powered ? "on" : "off") + ", " + grid.used() + "/" + grid.capacity + " " + grid.stored);
    }

    /** Drags the item from JEI onto the open screen: every @JeiPlugin's ghost handlers, the target under the mouse or else the first. */
    private void jei(ItemStack stack) {
        for (Class<?> c : game.annotated) {
            if (!c.isAnnotationPresent(JeiPlugin.class)) continue;
            ((IModPlugin) newInstance(c)).registerGuiHandlers(new IGuiHandlerRegistration() {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends Screen> void addGhostIngredientHandler(Class<T> type, IGhostIngredientHandler<T> handler) {
                    Screen s = Minecraft.getInstance().screen;
                    if (!type.isInstance(s)) return;
                    var targets = handler.getTargetsTyped((T) s, new ITypedIngredient<ItemStack>() {
                        @Override public ItemStack getIngredient() { return stack; }

                        @Override public Optional<ItemStack> getItemStack() { return Optional.of(stack); }
                    }, true);
                    var target = targets.stream().filter(t -> t.getArea().contains((int) ClientDriver.mouseX, (int) ClientDriver.mouseY))
                            .findFirst().or(() -> targets.stream().findFirst());
                    target.ifPresent(t -> t.accept(stack));
                    handler.onComplete();
                    Host.out("[jei] " + targets.size() + " targets, " + (target.isPresent() ? "dropped" : "not dropped"));
                }
            });
        }
    }

    /** Drops the item from EMI at x y on the open screen through every @EmiEntrypoint's drag-drop handlers. */
    private void emi(ItemStack stack, int x, int y) {
        for (Class<?> c : game.annotated) {
            if (!c.isAnnotationPresent(EmiEntrypoint.class)) continue;
            ((EmiPlugin) newInstance(c)).register(new EmiRegistry() {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends Screen> void addDragDropHandler(Class<T> type, EmiDragDropHandler<T> handler) {
                    Screen s = Minecraft.getInstance().screen;
                    if (type.isInstance(s)) Host.out("[emi] " + (handler.dropStack((T) s, EmiStack.of(stack), x, y) ? "dropped" : "declined"));
                }
            });
        }
    }

    private static Object newInstance(Class<?> c) {
        try {
            return c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private net.minecraft.world.scores.Objective objective(String name) {
        var board = game.server.getScoreboard();
        var o = board.getObjective(name);
        return o != null ? o : board.addObjective(name, net.minecraft.world.scores.criteria.ObjectiveCriteria.DUMMY,
                net.minecraft.network.chat.Component.literal(name),
                net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType.INTEGER, true, null);
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = game.player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    void join(String name, int op) {
        game.server.getPlayerList().join(name, op);
    }

    /** Binds the client to that online player. */
    void play(String name) {
        ServerPlayer p = player(name);
        Loopback.clientPlayer = p;
        Loopback.clientId = p.getUUID();
        Minecraft.getInstance().bind(p);
        Host.out("[client] playing as " + name);
    }
}
