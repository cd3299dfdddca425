// Stand-in for Minecraft's MerchantScreenHandler: a villager's trading menu.
package net.minecraft;

public class class_1728 extends class_1703 {
    private final class_1916 offers;

    public class_1728(int syncId, class_1916 offers) {
        super(null, syncId);
        this.offers = offers;
    }

    public class_1916 method_17438() {
        return offers;
    }

    /**
     * Always true here; the game checks the merchant's customer.
     */
    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }
}
