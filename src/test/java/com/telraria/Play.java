package com.telraria;

import com.telraria.market.MarketSavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_3222;
import standin.StandInGame;

/**
 * Starts the stand-in game on a world folder, as the README's start command does (the mixin agent
 * is in the tests' JVM), and plays typed lines. Player names should differ between tests, since
 * the mod keeps per-player state in static maps for the life of the JVM.
 */
public final class Play {
    public final Path world;
    public final StandInGame game;

    public Play() {
        this(newWorld());
    }

    public Play(Path world) {
        this.world = world;
        try {
            this.game = new StandInGame(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path newWorld() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Play run(String... lines) {
        try {
            for (String line : lines) game.run(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public class_3222 player(String name) {
        return game.server.method_3760().method_14566(name);
    }

    /** Every message the player got, without § codes. */
    public List<String> said(String name) {
        return player(name).messages().stream().map(class_3222::plain).toList();
    }

    public String last(String name) {
        List<String> said = said(name);
        return said.isEmpty() ? "" : said.get(said.size() - 1);
    }

    public MarketSavedData market() {
        return MarketSavedData.get(game.server.method_30002());
    }

    /** A player with a placed terminal (which activates the market) and emeralds, as operator. */
    public Play trader(String name, int emeralds, int x) {
        run("join " + name, "op " + name, name + " give market_terminal:market_terminal");
        for (int left = emeralds; left > 0; left -= 64) run(name + " give emerald " + Math.min(64, left));
        return run(name + " place market_terminal:market_terminal " + x + " 64 0");
    }
}
