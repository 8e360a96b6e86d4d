// Stand-in for NeoForge's PermissionAPI with its default handler: nodes gathered once, values from each node's default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static Set<PermissionNode<?>> nodes;

    private PermissionAPI() {}

    // Posts PermissionGatherEvent.Nodes on the game bus; the host calls it when the server starts.
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        NeoForge.EVENT_BUS.post(event);
        nodes = Set.copyOf(event.getNodes());
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        return nodes;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!getRegisteredNodes().contains(node))
            throw new IllegalStateException("Permission node " + node.getNodeName() + " was not registered");
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
