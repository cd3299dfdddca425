// Stand-in for Minecraft's TradeOffer: what a villager takes and gives, and how often it was used.
package net.minecraft;

public class class_1914 {
    private final class_1799 firstBuy;
    private final class_1799 secondBuy;
    private final class_1799 sell;
    private int uses;

    public class_1914(class_1799 firstBuy, class_1799 secondBuy, class_1799 sell) {
        this.firstBuy = firstBuy;
        this.secondBuy = secondBuy;
        this.sell = sell;
    }

    public class_1799 method_19272() {
        return firstBuy;
    }

    public class_1799 method_8247() {
        return secondBuy;
    }

    public class_1799 method_8250() {
        return sell;
    }

    public int method_8249() {
        return uses;
    }

    public void use() {
        uses++;
    }
}
