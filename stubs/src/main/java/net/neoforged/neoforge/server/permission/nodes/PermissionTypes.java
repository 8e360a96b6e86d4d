// Stand-in for NeoForge's PermissionTypes: the built-in node value types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Integer> INTEGER = new PermissionType<>(Integer.class, "integer");

    private PermissionTypes() {}
}
