// Stand-in for Minecraft's ActionResult.
package net.minecraft;

public interface class_1269 {
    class_9859 field_5811 = new class_9859();
    class_9860 field_5812 = new class_9860();
    class_1269 field_5814 = new Fail();

    boolean method_23665();

    /** Pass: not handled. */
    final class class_9859 implements class_1269 {
        @Override
        public boolean method_23665() {
            return false;
        }
    }

    /** Success: handled. */
    final class class_9860 implements class_1269 {
        @Override
        public boolean method_23665() {
            return true;
        }
    }

    /** Fail: refused. */
    final class Fail implements class_1269 {
        @Override
        public boolean method_23665() {
            return false;
        }
    }
}
