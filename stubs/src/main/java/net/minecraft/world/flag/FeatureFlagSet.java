// Stand-in for Minecraft's FeatureFlagSet: the feature flags a registry entry needs (all enabled here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
