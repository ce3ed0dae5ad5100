// Stand-in for Minecraft's profile lookup service: answers by name from the players this game has known.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileResolver {
    private static final ProfileResolver INSTANCE = new ProfileResolver();
    private final Map<String, GameProfile> known = new ConcurrentHashMap<>();

    public static ProfileResolver get() {
        return INSTANCE;
    }

    public void remember(GameProfile profile) {
        known.put(profile.name().toLowerCase(Locale.ROOT), profile);
    }

    public CompletableFuture<Optional<GameProfile>> fetchByName(String name) {
        // Answers at once, ignoring case, from names passed to remember only; no lookup goes to
        // Mojang's profile service.
        return CompletableFuture.completedFuture(Optional.ofNullable(known.get(name.toLowerCase(Locale.ROOT))));
    }
}
