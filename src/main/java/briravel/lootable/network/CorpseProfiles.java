package briravel.lootable.network;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/** Resolves corpse owner profiles by name, falling back to the given profile. */
public final class CorpseProfiles
{
	private static final UUID UNRESOLVED = new UUID(0L, 0L);

	private CorpseProfiles()
	{
	}

	/**
	 * Creates a profile carrying only a name and a placeholder UUID.
	 */
	public static GameProfile placeholder(String name)
	{
		return new GameProfile(UNRESOLVED, name);
	}

	/**
	 * Null profiles and profiles carrying the placeholder id both count as unresolved.
	 */
	public static boolean isResolved(GameProfile profile)
	{
		return profile != null && !UNRESOLVED.equals(profile.id());
	}

	/**
	 * Never completes exceptionally. A lookup that throws, fails, returns empty or returns an
	 * unresolved profile yields initial instead.
	 */
	public static CompletableFuture<GameProfile> resolve(GameProfile initial,
			Function<String, CompletableFuture<Optional<GameProfile>>> lookup)
	{
		try
		{
			return lookup.apply(initial.name()).handle((value, failure) ->
					failure == null ? value.filter(CorpseProfiles::isResolved).orElse(initial)
							: initial);
		}
		catch (RuntimeException unavailable)
		{
			return CompletableFuture.completedFuture(initial);
		}
	}
}
