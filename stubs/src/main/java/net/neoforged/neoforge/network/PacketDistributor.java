// Stand-in for NeoForge's PacketDistributor: sends payloads over the host loop-back connection.
package net.neoforged.neoforge.network;

import host.Loopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Loopback.toServer(payload);
        for (CustomPacketPayload p : payloads) Loopback.toServer(p);
    }
}
