// Stand-in for Forge's ObfuscationReflectionHelper: reads a private field by its (unobfuscated) name.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            // The name is looked up exactly as given, whereas Forge first remaps it to the runtime
            // name.
            Field field = classToAccess.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(instance);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new UnableToAccessFieldException(fieldName, failure);
        }
    }

    public static final class UnableToAccessFieldException extends RuntimeException {
        UnableToAccessFieldException(String fieldName, Throwable cause) {
            super("Unable to access field " + fieldName, cause);
        }
    }
}
