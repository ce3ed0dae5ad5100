// Stand-in for Forge's mixin loading: a java agent that applies the mods' mixins as classes load.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** Started with {@code -javaagent}: reads every mod's {@code [[mixins]]} configs and runs each loading class through Mixin. */
public final class MixinAgent {
    /** Internal-name prefixes never transformed: the JDK, the libraries and this package. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "io/netty/", "org/apache/", "org/junit/", "org/opentest4j/",
            "org/apiguardian/", "net/minecraftforge/fml/loading/"};
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"\\s*(#.*)?");

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
            for (String config : mixinConfigs(toml)) Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinAgentService.transformer();
        if (transformer == null) throw new IllegalStateException("Mixin offered no transformer factory");
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader == null || loader == ClassLoader.getPlatformClassLoader() || skipped(name)) return null;
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == null || out == bytes || Arrays.equals(out, bytes) ? null : out;
                } catch (Throwable failure) {
                    System.err.println("[MixinAgent] applying mixins to " + dotted + " failed:");
                    failure.printStackTrace();
                    // A transformer's exception makes the JVM load the class unchanged, as if null
                    // were returned, whereas under Forge a failed mixin application stops the
                    // class from loading.
                    throw failure;
                }
            }
        });
    }

    private static boolean skipped(String internalName) {
        for (String prefix : SKIPPED) if (internalName.startsWith(prefix)) return true;
        return false;
    }

    /** The {@code config="…"} values of every {@code [[mixins]]} table in one mods.toml. */
    static List<String> mixinConfigs(URL toml) throws IOException {
        List<String> configs = new ArrayList<>();
        boolean inMixins = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.startsWith("[")) inMixins = line.replace(" ", "").startsWith("[[mixins]]");
                else if (inMixins) {
                    Matcher matcher = CONFIG.matcher(line);
                    // Only single-line config = "..." entries with an optional trailing comment
                    // are found, unlike a real TOML parser, which also reads single quotes and
                    // inline tables.
                    if (matcher.matches()) configs.add(matcher.group(1));
                }
            }
        }
        return configs;
    }
}
