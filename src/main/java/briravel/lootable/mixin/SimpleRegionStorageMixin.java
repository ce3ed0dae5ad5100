package briravel.lootable.mixin;

import com.mojang.datafixers.DataFixer;

import briravel.lootable.upgrade.UpgradePreservation;

import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.levelgen.structure.LegacyStructureDataHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SimpleRegionStorage.class, remap = false)
abstract class SimpleRegionStorageMixin implements UpgradePreservation.RegionAttached
{
	@Shadow @Final private DataFixer fixerUpper;
	@Shadow @Final private DataFixTypes dataFixType;
	@Shadow @Final private CompoundTag datafixingContext;
	@Shadow @Final private LegacyStructureDataHandler legacyStructures;

	/**
	 * Replaces the native upgrade of every chunk and entity chunk read from a region file. Terrain
	 * gets the legacy structure handler, through its invoker, as the structures step.
	 */
	@Inject(method = "upgradeChunkTag", at = @At("HEAD"), cancellable = true)
	private void upgradePreserving(CompoundTag chunk, int fallback,
			CallbackInfoReturnable<CompoundTag> callback)
	{
		LegacyStructuresMixin structures = (LegacyStructuresMixin) (Object) legacyStructures;
		UnaryOperator<CompoundTag> legacy = dataFixType == DataFixTypes.CHUNK && structures != null
				? data -> structures.lootablebodies$updateFromLegacy(data) : null;
		callback.setReturnValue(UpgradePreservation.upgradeRegion(fixerUpper, dataFixType,
				UpgradePreservation.chunkContext(chunk), fallback, datafixingContext, legacy));
	}

	/**
	 * A chunk going back to its region file carries no transient upgrade context.
	 */
	@Inject(method = "write", at = @At("HEAD"))
	private void clearContextBeforeWrite(int x, int z, CompoundTag chunk, CallbackInfo callback)
	{
		UpgradePreservation.clearChunkContext(chunk);
	}
}
