// Stand-in for NeoForge's PermissionGatherEvent: collects the permission nodes mods declare.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public Nodes() {}

        public Collection<PermissionNode<?>> getNodes() { return nodes; }

        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> n : toAdd) {
                if (nodes.stream().anyMatch(o -> o.getNodeName().equals(n.getNodeName())))
                    throw new IllegalArgumentException("Tried to register duplicate node: " + n.getNodeName());
                nodes.add(n);
            }
        }
    }
}
