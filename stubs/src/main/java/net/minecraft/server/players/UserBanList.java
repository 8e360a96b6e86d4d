// Stand-in for Minecraft's UserBanList: banned profiles with optional end dates (kept while the server runs).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> map = new LinkedHashMap<>();

    public void add(UserBanListEntry entry) { map.put(entry.getUser().getId(), entry); }

    public UserBanListEntry get(GameProfile profile) { return map.get(profile.getId()); }

    public void remove(GameProfile profile) { map.remove(profile.getId()); }

    public void remove(UserBanListEntry entry) { remove(entry.getUser()); }

    /**
     * Expired entries still count here, unlike Minecraft, whose list drops expired bans before
     * lookups.
     */
    public boolean isBanned(GameProfile profile) { return map.containsKey(profile.getId()); }

    public Collection<UserBanListEntry> getEntries() { return map.values(); }

    public String[] getUserList() { return map.values().stream().map(e -> e.getUser().getName()).toArray(String[]::new); }
}
