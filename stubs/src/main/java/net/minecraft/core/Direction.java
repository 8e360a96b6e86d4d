// Stand-in for Minecraft's Direction: the six block faces (used as a capability context).
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
