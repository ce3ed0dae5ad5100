// Stand-in for Forge's mod loading: finds the @Mod class of each mod id in a META-INF/mods.toml (reading class files
// with ASM, so no mixin class is loaded), constructs it and posts the mod-bus events (registries, setup).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.GameData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static Dist dist;
    private static final List<Object> MODS = new ArrayList<>();

    private ModLoader() {
    }

    public static List<Object> mods() {
        return Collections.unmodifiableList(MODS);
    }

    /** Loads every mod once; later calls do nothing. */
    public static synchronized void loadMods(Dist side) {
        if (dist != null) {
            return;
        }
        dist = side;
        net.minecraftforge.fml.loading.FMLEnvironment.dist = side;
        try {
            // Only mods.toml files on the system class path are read, unlike Forge, which also
            // discovers mod files in the mods folder and parses mods.toml as full TOML rather than
            // matching modId lines with a pattern.
            for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
                String toml;
                try (InputStream input = url.openStream()) {
                    toml = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
                Map<String, String> annotated = modClasses(url);
                Matcher id = MOD_ID.matcher(toml);
                while (id.find()) {
                    String type = annotated.get(id.group(1));
                    if (type == null) {
                        throw new IllegalStateException("No @Mod class for " + id.group(1));
                    }
                    construct(id.group(1), Class.forName(type));
                }
            }
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException failure) {
            throw new IllegalStateException("Mod loading failed", failure);
        }
        GameData.postRegistryEvents();
        if (side == Dist.CLIENT) {
            // No FMLCommonSetupEvent comes before this, and a dedicated server gets no setup event
            // at all, unlike Forge, which posts common setup and then the side's own setup event.
            FMLClientSetupEvent.BUS.post(new FMLClientSetupEvent());
            EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        }
        LOGGER.info("Loaded {} mod(s) for {}", MODS.size(), side);
    }

    /** Maps each @Mod value to its class name, for the class files beside the given META-INF/mods.toml. */
    private static Map<String, String> modClasses(URL toml) throws IOException, java.net.URISyntaxException {
        URI uri = toml.toURI();
        FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
        Path root = Path.of(uri).getParent().getParent();
        Map<String, String> result = new java.util.HashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                            String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                            return null;
                        }
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                result.put((String) value, name);
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return result;
    }

    private static void construct(String modId, Class<?> type) throws ReflectiveOperationException {
        Mod mod = type.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(modId)) {
            throw new IllegalStateException(type + " is not the @Mod class of " + modId);
        }
        ModLoadingContext.activeMod = modId;
        LOGGER.info("Constructing mod {}", modId);
        // Only a public no-argument constructor is used, whereas Forge can also pass a loading
        // context to a mod's constructor.
        MODS.add(type.getConstructor().newInstance());
        ModLoadingContext.activeMod = null;
    }
}
