// Stand-in for Minecraft's Text. The string may carry § formatting codes, as the game's legacy text does.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
