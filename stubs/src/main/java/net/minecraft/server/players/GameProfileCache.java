// Stand-in for Minecraft's GameProfileCache: profiles by name, offline profiles for unseen valid names.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); }

    public Optional<GameProfile> get(String name) {
        // An unknown name is never looked up with a profile service in this stub; a valid one
        // always gets its offline profile.
        GameProfile known = byName.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return Optional.of(known);
        boolean valid = !name.isEmpty() && name.length() <= 16 && name.chars().allMatch(c -> c > 32 && c < 127);
        return valid ? Optional.of(PlayerList.offlineProfile(name)) : Optional.empty();
    }
}
