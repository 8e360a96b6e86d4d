// Stand-in for NeoForge's RegisterKeyMappingsEvent: the host's KeyMapping is live from construction, so registering only checks it.
package net.neoforged.neoforge.client.event;

import java.util.Objects;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) { Objects.requireNonNull(key, "key"); }
}
