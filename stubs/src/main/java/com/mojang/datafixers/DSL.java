// Stand-in for DataFixerUpper's com.mojang.datafixers.DSL: only the TypeReference naming a kind of data.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
