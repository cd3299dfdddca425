// Stand-in for the game itself (Minecraft's server and client in one JVM, as in single player):
// loads the mods through the loader stand-in, then reads typed lines, each one thing the game
// would do, and fires what the game fires. What players see is printed with their names.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1536;
import net.minecraft.class_1661;
import net.minecraft.class_1728;
import net.minecraft.class_1734;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7471;
import net.minecraft.class_7706;
import net.minecraft.class_8779;
import net.minecraft.class_1750;
import net.minecraft.server.MinecraftServer;

public final class StandInGame {
    private static boolean modsLoaded;

    public final MinecraftServer server;
    public final class_310 client = class_310.method_1551();
    /** The items the mods put in the Functional Blocks creative tab. */
    public final List<class_1792> functionalTab;
    private final PacketSender sender = new PacketSender() { };
    private int mouseX;
    private int mouseY;
    private boolean stopped;

    public StandInGame(Path worldDir) throws IOException {
        // The game loads its mods once per run; a later world in the same JVM reuses them.
        if (!modsLoaded) {
            Loader.initialize(true);
            modsLoaded = true;
        }
        server = new MinecraftServer(worldDir);
        server.registerCommands();
        client.disconnect();
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).invoker().modifyEntries(entries);
        functionalTab = entries.items();
    }

    public static void main(String[] args) throws IOException {
        StandInGame game = new StandInGame(Path.of(args.length > 0 ? args[0] : "world"));
        System.out.println("[game] ready; type lines (README), 'stop' to save and quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !game.stopped && (line = in.readLine()) != null; ) {
            try {
                game.run(line);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("[game] " + e.getMessage());
            }
        }
        if (!game.stopped) game.run("stop");
    }

    /** Does what one typed line says. */
    public void run(String line) throws IOException {
        String[] w = line.trim().split(" +");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                System.out.println("[game] ticked " + n + "; world time " + server.method_30002().method_8510());
            }
            case "save" -> {
                server.save();
                System.out.println("[game] saved");
            }
            case "stop" -> stop();
            case "join" -> join(w[1]);
            case "leave" -> leave(player(w[1]));
            case "op" -> {
                player(w[1]).setPermissionLevel(4);
                System.out.println("[server] made " + w[1] + " a server operator");
            }
            case "screen" -> screen(w, line);
            default -> act(player(w[0]), w, line.trim().substring(w[0].length()).trim());
        }
    }

    private void tick() {
        server.tick();
        // The client draws a frame per tick while a screen is open (its frame counters count these).
        if (client.field_1755 != null) draw();
    }

    private class_3222 player(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private void join(String name) throws IOException {
        if (server.method_3760().method_14566(name) != null) throw new IllegalArgumentException(name + " is already online");
        class_3222 player = server.method_3760().join(name);
        player.setPosition(0.5, 64, 0.5);
        // The first player is the host, whose client this game runs.
        if (client.method_1562() == null) client.connect(player);
        System.out.println("[server] " + name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, sender, server);
    }

    private void leave(class_3222 player) throws IOException {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().save(player);
        server.method_3760().remove(player);
        if (player.field_13987.hasClient()) client.disconnect();
        System.out.println("[server] " + player.name() + " left the game");
    }

    private void stop() throws IOException {
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) leave(player);
        server.save();
        stopped = true;
        System.out.println("[game] saved and stopped");
    }

    private void act(class_3222 player, String[] w, String rest) throws IOException {
        class_3218 world = (class_3218) player.method_51469();
        if (rest.startsWith("/")) {
            command(player, rest.substring(1));
            return;
        }
        switch (w[1]) {
            case "say" -> {
                String text = rest.substring(3).trim();
                // Passes null where the game passes the message's type parameters, so a listener
                // that reads them gets nothing.
                if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(class_2561.method_43470(text)), player, null)) {
                    server.method_3760().method_43514(class_2561.method_43470("<" + player.name() + "> " + text), false);
                }
            }
            case "give" -> {
                class_1799 stack = new class_1799(class_1802.itemById(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                String what = stack.toString();
                if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
                System.out.println("[server] gave " + what + " to " + player.name());
            }
            case "hold" -> {
                class_1661 inv = player.method_31548();
                int slot = find(player, class_1802.itemById(w[2]));
                class_1799 held = inv.method_5438(0);
                inv.method_5447(0, inv.method_5438(slot));
                inv.method_5447(slot, held);
            }
            case "place" -> {
                class_2338 pos = pos(w, 3);
                class_1799 stack = player.method_31548().method_5438(find(player, class_1802.itemById(w[2])));
                if (!(stack.method_7909() instanceof class_1747 item)) throw new IllegalArgumentException(w[2] + " is not a block");
                standBeside(player, pos);
                boolean placed = item.method_7712(new class_1750(player, world, stack, pos)).method_23665();
                System.out.println("[world] " + (placed ? player.name() + " placed " + w[2] + " at " + pos : "cannot place at " + pos));
            }
            case "break" -> {
                class_2338 pos = pos(w, 2);
                class_2680 state = world.method_8320(pos);
                if (state.isAir()) throw new IllegalArgumentException("no block at " + pos);
                class_2586 blockEntity = world.method_8321(pos);
                standBeside(player, pos);
                // Removes the block with no BEFORE event, tool check or drops, whereas the game
                // fires PlayerBlockBreakEvents.BEFORE first and cancels the break when a listener
                // refuses it.
                world.setBlockState(pos, class_2246.AIR.getDefaultState());
                System.out.println("[world] " + player.name() + " broke " + state.method_26204().asItem() + " at " + pos);
                PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
            }
            case "use" -> {
                class_2338 pos = pos(w, 2);
                standBeside(player, pos);
                // The callback's result is ignored and the block's own use never runs, whereas the
                // game falls back to the block when every listener passes.
                UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3965(pos));
                if (player.field_13987.hasClient() && client.field_1755 != null) {
                    System.out.println("[client] screen open: " + client.field_1755.getTitle().getString()
                            + " (" + client.field_1755.getClass().getSimpleName() + ")");
                }
            }
            case "kill" -> {
                class_1299<?> type = class_1299.byId(w[2]);
                System.out.println("[world] " + player.name() + " killed " + w[2] + " with " + player.method_6047());
                // The dead entity is made only for the event and never spawned or killed, whereas
                // the game passes the entity that actually died.
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(type.create(world), new class_1282(player));
            }
            case "fish" -> {
                // A fish bites: the hook countdown is running and nothing is hooked when reeled in.
                int damage = new class_1536(player, world, 20).method_6957(new class_1799(class_1802.itemById("fishing_rod"), 1));
                System.out.println("[world] " + player.name() + (damage > 0 ? " caught a fish" : " caught nothing"));
            }
            case "craft" -> {
                class_1799 stack = new class_1799(class_1802.itemById(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                System.out.println("[world] " + player.name() + " crafted " + stack);
                new class_1734(player).takeCrafted(stack);
            }
            case "villager" -> {
                class_1916 offers = new class_1916();
                offers.add(new class_1914(new class_1799(class_1802.itemById(w[2]), Integer.parseInt(w[3])), class_1799.field_8037,
                        new class_1799(class_1802.itemById(w[4]), Integer.parseInt(w[5]))));
                player.openMerchant(new class_1728(101, offers));
                System.out.println("[world] " + player.name() + " opened a villager's trades");
            }
            case "trade" -> trade(player, w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "close" -> player.closeHandledScreen();
            case "advancement" -> player.getAdvancementTracker().method_12878(
                    new class_8779(class_2960.method_60654(w[2]), List.of("done")), "done");
            case "die" -> respawn(player);
            default -> throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
        }
    }

    private void command(class_3222 player, String command) {
        try {
            server.getCommandDispatcher().execute(command, class_2168.of(player));
        } catch (CommandSyntaxException e) {
            for (String part : e.getMessage().split("\n")) player.method_64398(class_2561.method_43470("§c" + part));
        }
    }

    private void trade(class_3222 player, int times) {
        if (!(player.field_7512 instanceof class_1728 menu)) throw new IllegalStateException("no villager's trades open");
        class_1914 offer = menu.method_17438().get(0);
        // Always trades the first offer and keeps going after its uses run out, whereas the game
        // disables an offer at its maximum uses.
        for (int i = 0; i < times; i++) {
            class_1799 cost = offer.method_19272();
            int slot = find(player, cost.method_7909());
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7947() < cost.method_7947()) throw new IllegalStateException("not enough " + cost.method_7909());
            stack.method_7934(cost.method_7947());
            player.method_31548().method_7394(offer.method_8250().copy());
            offer.use();
            System.out.println("[world] " + player.name() + " traded " + cost + " for " + offer.method_8250());
        }
    }

    /** Death drops the inventory; the respawned player is a new entity that keeps copied attachments. */
    private void respawn(class_3222 old) {
        // Fires no death or respawn events and drops nothing into the world, whereas the game
        // fires ServerLivingEntityEvents.AFTER_DEATH and Fabric's respawn events.
        class_3222 player = new class_3222(server, old.name());
        player.copyFrom(old);
        player.setPosition(0.5, 64, 0.5);
        server.method_3760().replace(old, player);
        if (old.field_13987.hasClient()) client.connect(player);
        System.out.println("[world] " + old.name() + " died, dropped what they carried, and respawned");
    }

    private void screen(String[] w, String line) throws IOException {
        class_437 screen = client.field_1755;
        if (screen == null) throw new IllegalStateException("no screen open");
        int ox = screen instanceof class_465<?> handled ? handled.panelX() : 0;
        int oy = screen instanceof class_465<?> handled ? handled.panelY() : 0;
        switch (w[1]) {
            case "save" -> {
                ImageIO.write(draw(), "png", Path.of(w[2]).toFile());
                System.out.println("[client] saved the screen to " + w[2]);
            }
            case "click" -> {
                // Coordinates are taken relative to a handled screen's panel, so "click 8 8" lands
                // at panelX()+8, panelY()+8 rather than window position 8, 8 as in the game.
                mouseX = ox + Integer.parseInt(w[2]);
                mouseY = oy + Integer.parseInt(w[3]);
                screen.method_25402(mouseX, mouseY, w.length > 4 ? Integer.parseInt(w[4]) : 0);
            }
            case "scroll" -> screen.method_25401(ox + Integer.parseInt(w[2]), oy + Integer.parseInt(w[3]), 0, Double.parseDouble(w[4]));
            // Sends scan code and modifiers 0, so a shift or control combination never reaches the
            // screen as it would in the game.
            case "key" -> screen.method_25404(Integer.parseInt(w[2]), 0, 0);
            case "type" -> {
                for (char c : line.trim().substring("screen type".length()).trim().toCharArray()) screen.method_25400(c, 0);
            }
            default -> throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
        }
    }

    /** One frame of the open screen. */
    private BufferedImage draw() {
        BufferedImage image = new BufferedImage(client.width, client.height, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        context.method_25294(0, 0, client.width, client.height, 0xFF000000);
        if (client.field_1755 != null) client.field_1755.method_25394(context, mouseX, mouseY, 0f);
        return image;
    }

    private static int find(class_3222 player, class_1792 item) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) if (inv.method_5438(i).method_31574(item)) return i;
        throw new IllegalStateException(player.name() + " has no " + item);
    }

    private static class_2338 pos(String[] w, int from) {
        if (w.length < from + 3) throw new IllegalArgumentException("expected x y z");
        return new class_2338(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** A player walks up to a block before touching it. */
    private static void standBeside(class_3222 player, class_2338 pos) {
        player.setPosition(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 2.5);
    }
}
