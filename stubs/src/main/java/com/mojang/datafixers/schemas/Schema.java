// Stand-in for DataFixerUpper's com.mojang.datafixers.schemas.Schema: a data version key.
package com.mojang.datafixers.schemas;

public class Schema {
    private final int versionKey;

    public Schema(int versionKey, Schema parent) {
        this.versionKey = versionKey;
    }

    public int getVersionKey() {
        return versionKey;
    }
}
