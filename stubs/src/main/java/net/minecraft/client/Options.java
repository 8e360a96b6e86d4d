// Stand-in for Minecraft's Options: the few settings the mod and host read.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
}
