// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/**
 * A command parse/usage error. When built from a reader, getMessage() is two lines:
 * the message, then a context line of at most 10 input characters before the cursor
 * (prefixed "..." when cut), the rest of the input after the cursor, and "<--[HERE]",
 * e.g. "Unknown or incomplete command, see below for error\n...market buy<--[HERE]".
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message + "\n" + context(reader.getString(), reader.getCursor()));
    }

    private static String context(String input, int cursor) {
        int c = Math.min(input.length(), cursor);
        String before = c > 10 ? "..." + input.substring(c - 10, c) : input.substring(0, c);
        return before + input.substring(c) + "<--[HERE]";
    }
}
