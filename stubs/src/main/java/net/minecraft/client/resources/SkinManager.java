// Stand-in for Minecraft's SkinManager: no skins are downloaded, so every profile gets its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) { return DefaultPlayerSkin.get(profile.getId()); }
}
