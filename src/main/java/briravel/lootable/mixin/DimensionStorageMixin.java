/*
 * Adds two file-move operations to the dimension storage file fix so that capabilities.dat ends up
 * in a forge subfolder of each dimension's data folder during the layout change.
 */
package briravel.lootable.mixin;

import com.mojang.datafixers.schemas.Schema;

import java.util.List;
import java.util.Map;

import net.minecraft.util.filefix.FileFix;
import net.minecraft.util.filefix.access.FileRelation;
import net.minecraft.util.filefix.fixes.DimensionStorageFileFix;
import net.minecraft.util.filefix.operations.FileFixOperations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DimensionStorageFileFix.class, remap = false)
abstract class DimensionStorageMixin extends FileFix
{
	protected DimensionStorageMixin(Schema schema)
	{
		super(schema);
	}

	/**
	 * Injecting at HEAD registers these operations before the body of makeFixer runs.
	 */
	@Inject(method = "makeFixer", at = @At("HEAD"))
	private void moveForgeCapabilities(CallbackInfo callback)
	{
		// Covers folders already under the dimensions data relation: inside each one,
		// capabilities.dat becomes forge/capabilities.dat.
		this.addFileFixOperation(FileFixOperations.applyInFolders(
				FileRelation.DIMENSIONS_DATA,
				List.of(FileFixOperations.move("capabilities.dat", "forge/capabilities.dat"))));
		// Covers the old layout: each legacy data folder, e.g. DIM-1/data, is mapped to its
		// dimensions path, such as dimensions/minecraft/the_nether/data, with the same
		// capabilities move applied inside it.
		this.addFileFixOperation(FileFixOperations.groupMove(Map.of(
				"data", "dimensions/minecraft/overworld/data",
				"DIM-1/data", "dimensions/minecraft/the_nether/data",
				"DIM1/data", "dimensions/minecraft/the_end/data"),
				List.of(FileFixOperations.move("capabilities.dat", "forge/capabilities.dat"))));
	}
}
