// Stand-in for Minecraft's ClientPlayNetworkHandler: the client's side of the connection.
// Custom payloads are encoded with the codec registered for their id and decoded on the other
// side; menus are opened, synced and closed as the server says.
package net.minecraft;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class class_634 {
    private final class_310 client;
    private final class_3244 server;

    class_634(class_310 client, class_3244 server) {
        this.client = client;
        this.server = server;
    }

    class_3222 serverPlayer() {
        return server.method_32311();
    }

    public void method_52787(class_2596 packet) {
        if (packet instanceof class_2817 custom) {
            byte[] bytes = PayloadTypeRegistry.playC2S().encode(custom.payload());
            ServerPlayNetworking.receive(serverPlayer(), PayloadTypeRegistry.playC2S().decode(bytes));
        }
    }

    void receivePayload(byte[] bytes) {
        ClientPlayNetworking.receive(PayloadTypeRegistry.playS2C().decode(bytes));
    }

    void openScreen(int syncId, class_3917<?> type, class_2561 title) {
        class_746 player = client.field_1724;
        class_1703 menu = type.create(syncId, player.method_31548());
        player.field_7512 = menu;
        class_437 screen = class_3929.open(type, menu, player.method_31548(), title);
        if (screen == null) System.out.println("[client] no screen registered for the menu");
        client.setScreen(screen);
    }

    void setProperty(int syncId, int index, short value) {
        class_1703 menu = client.field_1724.field_7512;
        if (menu.syncId == syncId) menu.setProperty(index, value);
    }

    void closeScreen() {
        client.field_1724.field_7512 = client.field_1724.playerScreenHandler;
        client.setScreen(null);
    }
}
