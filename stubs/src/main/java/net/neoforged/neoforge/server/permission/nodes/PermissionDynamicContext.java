// Stand-in for NeoForge's PermissionDynamicContext: extra context passed to a node resolver (none used here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {}
}
