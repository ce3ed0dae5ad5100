package briravel.lootable.mixin;

import com.mojang.serialization.Dynamic;

import briravel.lootable.upgrade.EarlyWorldPreservation;

import java.io.IOException;

import net.minecraft.server.Main;
import net.minecraft.util.filefix.AbortedFileFixException;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Main.class, remap = false)
abstract class DedicatedServerMainMixin
{
	/**
	 * The dedicated server reads its level data inside readDedicatedWorld, so a refused world
	 * stops the server instead of loading unprotected.
	 */
	@Redirect(method = "main", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/Main;readLevelData(Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;)Lcom/mojang/serialization/Dynamic;"))
	private static Dynamic<?> readPreserved(LevelStorageAccess access) throws IOException
	{
		return EarlyWorldPreservation.readDedicatedWorld(access, () -> Main.readLevelData(access));
	}

	/**
	 * A file fix aborted by the preservation checks stops the dedicated server; other aborts go on
	 * to the native handling.
	 */
	@Inject(method = "fileFixAborted", at = @At("HEAD"))
	private static void refuseAbortedFix(LevelStorageAccess access, AbortedFileFixException aborted,
			CallbackInfo callback)
	{
		EarlyWorldPreservation.handleDedicatedFileRefusal(access, aborted);
	}
}
