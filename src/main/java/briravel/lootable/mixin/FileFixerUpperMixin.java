package briravel.lootable.mixin;

import briravel.lootable.upgrade.EarlyWorldPreservation;

import java.util.List;

import net.minecraft.util.filefix.AbortedFileFixException;
import net.minecraft.util.filefix.FileFix;
import net.minecraft.util.filefix.FileFixerUpper;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FileFixerUpper.class, remap = false)
abstract class FileFixerUpperMixin implements EarlyWorldPreservation.LayoutAttached
{
	/**
	 * Before any file is moved: a layout change is checked for colliding destinations and the
	 * world is journaled. A refusal aborts the fixes before they start.
	 */
	@Inject(method = "applyFileFixes", at = @At("HEAD"))
	private void preserveBeforeFileFix(LevelStorageAccess access, List<FileFix> fixes,
			boolean changesLayout, CallbackInfo callback) throws AbortedFileFixException
	{
		EarlyWorldPreservation.beforeFileFix(access, changesLayout);
	}

	/**
	 * Only reached when every fix completed; the moved regions are journaled again under their
	 * new paths.
	 */
	@Inject(method = "applyFileFixes", at = @At("RETURN"))
	private void preserveAfterFileFix(LevelStorageAccess access, List<FileFix> fixes,
			boolean changesLayout, CallbackInfo callback) throws AbortedFileFixException
	{
		EarlyWorldPreservation.afterFileFix(access);
	}
}
