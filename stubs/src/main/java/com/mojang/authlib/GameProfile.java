// Stand-in for authlib's com.mojang.authlib.GameProfile: a player's id and name.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public GameProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
    }
}
