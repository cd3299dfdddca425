// Stand-in for Brigadier's StringReader.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Cursor over a command line; reads words, ints and floats. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads a (possibly empty) run of word characters. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /**
     * Reads the whole unquoted word, including letters and '+'. Brigadier reads only digits, '.'
     * and '-'. So "12abc" fails here as a whole, while Brigadier stops after "12".
     */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Expected integer", this);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + s + "'", this);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Expected float", this);
        try {
            // Plain decimals only: no exponents, hex, NaN or Infinity.
            if (s.matches("[-+]?[0-9]*\\.?[0-9]*")) return Float.parseFloat(s);
        } catch (NumberFormatException ignored) {
        }
        cursor = start;
        throw new CommandSyntaxException("Invalid float '" + s + "'", this);
    }
}
