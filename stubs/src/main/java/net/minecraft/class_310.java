// Stand-in for Minecraft's MinecraftClient: the one client of the stand-in game, joined to its
// host player's server connection (as in single player), with the open screen. No renderer:
// a screen is drawn only when the game saves it as an image.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_437 field_1755;
    private class_634 networkHandler;
    public final class_327 textRenderer = new class_327();
    public final int width = 854;
    public final int height = 480;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    /** Joins the client to this player's connection; the client's player is a copy on a client world. */
    public void connect(class_3222 serverPlayer) {
        field_1724 = new class_746(new class_1937(true), serverPlayer.name());
        networkHandler = new class_634(this, serverPlayer.field_13987);
        serverPlayer.field_13987.connectClient(networkHandler);
    }

    public void disconnect() {
        setScreen(null);
        field_1724 = null;
        networkHandler = null;
    }

    public void setScreen(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(textRenderer, width, height);
    }

    /** Closes the open menu here and tells the server, as the client player does. */
    public void closeHandledScreen() {
        setScreen(null);
        if (field_1724 == null) return;
        field_1724.field_7512 = field_1724.playerScreenHandler;
        if (networkHandler != null) networkHandler.serverPlayer().closeHandledScreen();
    }
}
