package briravel.lootable.mixin;

import com.mojang.serialization.Dynamic;

import briravel.lootable.upgrade.EarlyWorldPreservation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelStorageAccess.class, remap = false)
abstract class LevelStorageAccessMixin implements EarlyWorldPreservation.Attached
{
	/**
	 * Runs before level.dat is opened, so its lootablebodies entry is captured and the world is
	 * journaled before anything reads or converts it.
	 */
	@Inject(method = "getDataTag", at = @At("HEAD"))
	private void preserveBeforeRead(CallbackInfoReturnable<Dynamic<?>> callback)
	{
		EarlyWorldPreservation.beforeRead((LevelStorageAccess) (Object) this, false);
	}

	/**
	 * Same as above for the level.dat_old fallback.
	 */
	@Inject(method = "getDataTagFallback", at = @At("HEAD"))
	private void preserveBeforeFallbackRead(CallbackInfoReturnable<Dynamic<?>> callback)
	{
		EarlyWorldPreservation.beforeRead((LevelStorageAccess) (Object) this, true);
	}

	/**
	 * The root about to be written gets back the lootablebodies entry the native writer drops.
	 */
	@Inject(method = "writeLevelData", at = @At("HEAD"))
	private void restoreBeforeWrite(CompoundTag root, CallbackInfo callback)
	{
		EarlyWorldPreservation.beforeWrite((LevelStorageAccess) (Object) this, root);
	}
}
