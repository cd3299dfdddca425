// Stand-in for Brigadier's Message: a message that can be shown as text.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
