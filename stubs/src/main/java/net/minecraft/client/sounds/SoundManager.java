// Stand-in for Minecraft's SoundManager: prints each played sound as "[sound] <id>".
package net.minecraft.client.sounds;

import host.Host;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) { Host.out("[sound] " + sound.getLocation()); }
}
