// Stand-in for Minecraft's UserBanListEntry: a ban of one game profile.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Date;

public class UserBanListEntry extends BanListEntry<GameProfile> {
    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        super(user, created, source, expires, reason);
    }
}
