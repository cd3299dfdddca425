/*
 * Holds the mod id used as the namespace for ids built elsewhere.
 */
package com.telraria;

public final class Constants {
    public static final String MOD_ID = "market_terminal";

    private Constants() {
    }
}
