/*
 * Changes what the level.dat file fix writes: instead of the fixed dynamic alone, the current file
 * is read again and only its Data entry is replaced with the fixed one, so other root-level fields
 * already in the file are written back as they were.
 */
package briravel.lootable.mixin;

import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.filefix.access.CompressedNbt;
import net.minecraft.util.filefix.access.LevelDat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = LevelDat.class, remap = false)
abstract class FileFixLevelDataMixin extends CompressedNbt
{
	protected FileFixLevelDataMixin(Path path, MissingSeverity severity)
	{
		super(path, severity);
	}

	@ModifyArg(method = "write", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/util/filefix/access/LevelDat;writeFile(Lcom/mojang/serialization/Dynamic;)V"))
	private Dynamic<Tag> retainRootFields(Dynamic<?> updated) throws IOException
	{
		Dynamic<Tag> converted = updated.convert(NbtOps.INSTANCE);
		// A missing file fails the write with an IOException instead of producing a root that
		// holds only Data.
		Dynamic<Tag> root = (Dynamic) readFile().orElseThrow(() ->
				new IOException("Missing level data during native file upgrade"));
		return root.set("Data", converted.get("Data").result().orElseThrow());
	}
}
