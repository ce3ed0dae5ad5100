// Stand-in for Minecraft's LegacyStructureDataHandler: takes over a pre-1.13 chunk's structure data (here: clears its flag).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;

public class LegacyStructureDataHandler {
    /** Returns the chunk with Level.hasLegacyStructureData cleared; the stand-in keeps no structure index. */
    public CompoundTag updateFromLegacy(CompoundTag chunk) {
        CompoundTag updated = chunk.copy();
        CompoundTag level = updated.getCompoundOrEmpty("Level");
        level.remove("hasLegacyStructureData");
        updated.put("Level", level);
        return updated;
    }
}
