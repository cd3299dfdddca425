// Stand-in for Minecraft's ServerPlayNetworkHandler: the server's side of one player's
// connection. Packets go to the player's client, if the player has one in this game.
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_3244 {
    private final class_3222 player;
    private class_634 client;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_32311() {
        return player;
    }

    public void connectClient(class_634 client) {
        this.client = client;
    }

    public boolean hasClient() {
        return client != null;
    }

    /** Encodes a payload with its registered codec; the player's client decodes and handles it. */
    public void method_14364(class_2596 packet) {
        if (packet instanceof class_2658 custom) {
            byte[] bytes = PayloadTypeRegistry.playS2C().encode(custom.payload());
            if (client != null) client.receivePayload(bytes);
        }
    }

    void openScreen(class_1703 menu, class_2561 title) {
        if (client != null) client.openScreen(menu.syncId, menu.getType(), title);
    }

    void closeScreen() {
        if (client != null) client.closeScreen();
    }

    /** Sends the open menu's changed properties, as the game does every tick. */
    public void syncMenu() {
        class_1703 menu = player.field_7512;
        if (client == null || menu == player.playerScreenHandler) return;
        menu.sendPropertyUpdates((index, value) -> client.setProperty(menu.syncId, index, value));
    }
}
