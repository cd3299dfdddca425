// Stand-in for the loader's Mixin launch: a java agent that applies the mods' mixins as classes load.
package standin.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import standin.Loader;

public final class MixinAgent {
    /** Packages never transformed: the JDK, the libraries and this agent. */
    private static final String[] SKIPPED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "com.google.", "org.joml.", "io.netty.", "standin.mixin.",
    };

    private MixinAgent() {
    }

    /** The stand-in game runs a client, so the side is the client's. */
    public static void premain(String args, Instrumentation inst) {
        MixinBootstrap.init();
        for (String config : Loader.mixinConfigs()) Mixins.addConfiguration(config);
        StandInMixinService.phaseConsumer.accept(Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(Side.CLIENT);
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || internalName == null) return null;
                String name = internalName.replace('/', '.');
                for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
                try {
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable t) {
                    System.err.println("[MixinAgent] Failed to apply mixins to " + name + ":");
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
