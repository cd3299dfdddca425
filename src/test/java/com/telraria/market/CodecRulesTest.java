/*
 * Encodes each network payload into a fresh buffer and decodes it back, requiring an equal value
 * with no bytes left over. A second test pins the length limit on the advisor's reply text,
 * accepting exactly 2048 characters and refusing 2049 at encode time.
 */
package com.telraria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telraria.Play;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_9139;

import org.junit.jupiter.api.Test;

class CodecRulesTest {
    /**
     * Equality uses equals, so payloads need value equality; the zero-bytes check catches a
     * decoder that reads less than the encoder wrote.
     */
    private static <T> void roundTrip(class_9139<class_2540, T> codec, T packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, packet);
        assertEquals(packet, codec.decode(buf));
        assertEquals(0, buf.readableBytes(), "decode reads all that encode wrote");
    }

    @Test
    void everyPayloadSurvivesEncodeThenDecode() {
        new Play();   // the game loads the mod first
        // A negative quantity and non-ASCII text in the other packets check sign and string
        // encoding.
        roundTrip(TelraRiaHandler.MarketTradePacket.CODEC, new TelraRiaHandler.MarketTradePacket("coin_cdi", -25, false));
        roundTrip(TelraRiaHandler.DividendCollectPacket.CODEC, new TelraRiaHandler.DividendCollectPacket());
        roundTrip(TelraRiaHandler.SavingsPacket.CODEC, new TelraRiaHandler.SavingsPacket(3, 1000));
        roundTrip(TelraRiaHandler.InvestPacket.CODEC, new TelraRiaHandler.InvestPacket("diamond", 64));
        roundTrip(TelraRiaHandler.MoneyManPacket.CODEC, new TelraRiaHandler.MoneyManPacket("should I sell ✔ gold?"));
        roundTrip(TelraRiaHandler.MoneyManResponsePacket.CODEC, new TelraRiaHandler.MoneyManResponsePacket("§aBuy iron, pal ✔"));
        roundTrip(TelraRiaHandler.ShopPurchasePacket.CODEC, new TelraRiaHandler.ShopPurchasePacket("equip", "whale"));
        roundTrip(TelraRiaHandler.ShopSyncPacket.CODEC, new TelraRiaHandler.ShopSyncPacket("whale,bull", ""));
    }

    @Test
    void moneyManReplyOver2048CharactersIsRefused() {
        new Play();
        // The limit counts characters rather than bytes: § and ✔ each take several UTF-8 bytes,
        // yet 2048 of them still encode, while 2049 plain x characters are refused.
        roundTrip(TelraRiaHandler.MoneyManResponsePacket.CODEC, new TelraRiaHandler.MoneyManResponsePacket("§a✔ ".repeat(512)));  // 2048 chars
        assertThrows(IllegalArgumentException.class, () -> TelraRiaHandler.MoneyManResponsePacket.CODEC.encode(
                new class_2540(Unpooled.buffer()), new TelraRiaHandler.MoneyManResponsePacket("x".repeat(2049))));
    }
}
