// Stand-in for DataFixerUpper's com.mojang.datafixers.schemas.Schema: a data version key with its parent schema.
package com.mojang.datafixers.schemas;

public class Schema {
    private final int versionKey;
    private final Schema parent;

    public Schema(int versionKey, Schema parent) {
        this.versionKey = versionKey;
        this.parent = parent;
    }

    public int getVersionKey() {
        return versionKey;
    }

    public Schema getParent() {
        return parent;
    }
}
