// Stand-in for the protocol library's 1.8 per-section block storage (not served by any registry): one int per
// block holding the block id above four data bits (id << 4 | data), read by x, y, z like BlockStorage.
package com.github.steveice10.mc.common.chunk;

public class PackedBlockStorage extends BlockStorage {
    /** Stores id and data packed as (id << 4) | (data & 0xF); get(x, y, z) returns the packed value. */
    public void setBlockAndData(int x, int y, int z, int id, int data) {
        set(x, y, z, id << 4 | data & 0xF);
    }
}
