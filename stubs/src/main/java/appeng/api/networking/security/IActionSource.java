// Stand-in for AE2's IActionSource: who performs a storage action (player and/or machine).
package appeng.api.networking.security;

import java.util.Optional;
import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource ofPlayer(Player player, IActionHost host) { return new Source(player, host); }

    record Source(Player p, IActionHost h) implements IActionSource {
        @Override public Optional<Player> player() { return Optional.ofNullable(p); }

        @Override public Optional<IActionHost> machine() { return Optional.ofNullable(h); }
    }
}
