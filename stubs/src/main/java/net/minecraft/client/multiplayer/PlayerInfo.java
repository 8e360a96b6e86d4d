// Stand-in for Minecraft's PlayerInfo: a tab-list entry of an online player.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    /**
     * Always the id's default skin here.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }
}
