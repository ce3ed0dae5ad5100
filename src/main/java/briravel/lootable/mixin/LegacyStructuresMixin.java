package briravel.lootable.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.LegacyStructureDataHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * With remap=false, "updateFromLegacy" is used as written, so it must match the runtime method
 * name.
 */
@Mixin(value=LegacyStructureDataHandler.class, remap=false)
public interface LegacyStructuresMixin {

	// Exposes the handler's updateFromLegacy method for converting legacy structure data
	@Invoker("updateFromLegacy")
	public CompoundTag lootablebodies$updateFromLegacy(CompoundTag data);
	
}
