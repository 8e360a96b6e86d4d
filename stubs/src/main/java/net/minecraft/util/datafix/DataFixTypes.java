// Stand-in for Minecraft's DataFixTypes: only named by SavedData.Factory (no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
