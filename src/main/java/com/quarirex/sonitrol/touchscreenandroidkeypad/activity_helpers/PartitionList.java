/*
 * Tracks a set of partition numbers in two forms kept in step: an int bitmap, where each partition
 * contributes the bit from BITMASK_TABLE at its index, and a list of the same numbers used for
 * iteration and toString. Each add or remove method checks its argument, changes the bitmap, then
 * calls RefreshList to rebuild the list from the bitmap. Whole maps, or other instances through
 * their Map(), are merged or subtracted with the same bit operations.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartitionList implements Serializable, Cloneable, Iterable<Byte> {
    public static final int ALL_PARTITIONS = 0x0FFFF;
    public static final int INVALID_PARTITIONS = 0x10000;

    /**
     * Indexed by partition number, with one bit set per entry; entry 16 is also the bound that map
     * arguments are checked against.
     */
    private final static int BITMASK_TABLE[] = {
            0x0001,
            0x0002,
            0x0004,
            0x0008,
            0x0010,
            0x0020,
            0x0040,
            0x0080,
            0x0100,
            0x0200,
            0x0400,
            0x0800,
            0x01000,
            0x02000,
            0x04000,
            0x08000,
            0x10000
    };

    private final List<Byte> _partitionList = new ArrayList<Byte>();
    private int _partitionMap = 0;

    @Override
    public Iterator<Byte> iterator() {
        return _partitionList.iterator();
    }

    public PartitionList() {}

    public PartitionList(byte partition) {
        if (!PartitionNumIsValid(partition)) {
            throw new IllegalArgumentException("partition " + partition + "is not a valid partition number.");
        }

        // The object is new, so the map is set directly and the number is added to the list
        // without a RefreshList pass.
        _partitionMap = BITMASK_TABLE[partition] & 0xFFFF;

        if (!_partitionList.contains(partition)) {
            _partitionList.add(partition);
        }
    }

    public PartitionList(int map) {
        if (map >= BITMASK_TABLE[16]) {
            throw new IllegalArgumentException(String.format("0x%04x", map) + "is not a valid partition map.");
        }

        // Only the low 16 bits are kept, and RefreshList then lists each set bit; for example, map
        // 0x0005 yields the list [0, 2].
        _partitionMap = map & 0xFFFF;

        RefreshList();
    }

    public void AddPartition(byte partition) {
        if (!PartitionNumIsValid(partition)) {
            throw new IllegalArgumentException("partition " + partition + "is not a valid partition number.");
        }

        // Example: AddPartition(3) ORs in 0x0008, and RefreshList then appends 3 if it is missing,
        // leaving earlier entries where they were.
        _partitionMap |= BITMASK_TABLE[partition];

        RefreshList();
    }

    public void AddPartitions(int map) {
        if (map > BITMASK_TABLE[16]) {
            throw new IllegalArgumentException(String.format("0x%04x", map) + "is not a valid partition map.");
        }

        _partitionMap |= map & 0xFFFF;

        RefreshList();
    }

    public void AddPartitions(PartitionList partitions) {
        AddPartitions(partitions.Map());
    }

    public void RemovePartition(byte partition) {
        if (!PartitionNumIsValid(partition)) {
            throw new IllegalArgumentException("partition " + partition + "is not a valid partition number.");
        }

        _partitionMap &= ~(BITMASK_TABLE[partition]);

        RefreshList();
    }

    public void RemovePartitions(int map) {
        if (map > BITMASK_TABLE[16]) {
            throw new IllegalArgumentException(String.format("0x%04x", map) + "is not a valid partition map.");
        }

        // Clears each bit set in map; for example, removing 0x0009 from 0x000F leaves 0x0006,
        // which is partitions 1 and 2.
        _partitionMap &= ~(map & 0xFFFF);

        RefreshList();
    }

    public void RemovePartitions(PartitionList partitions) {
        RemovePartitions(partitions.Map());
    }

    public int Map() {
        return _partitionMap;
    }

    /**
     * Returns the backing list itself, so edits made through it do not change Map() and are undone
     * by the next RefreshList.
     */
    public List<Byte> List() {
        return _partitionList;
    }

    public boolean PartitionNumIsInList(byte partition) {
        // There is no bounds check here, so a partition outside 0 to 16 makes the table lookup
        // throw ArrayIndexOutOfBoundsException.
        return (BITMASK_TABLE[partition] & _partitionMap) != 0;
    }

    public static boolean PartitionNumIsValid(byte partition) {
        return (partition >= 0) && (partition <= 16);
    }

    @Override
    public String toString() {
        Iterator<Byte> iterator = this.iterator();

        String str = "";

        while (iterator.hasNext()) {
            byte part = iterator.next();
            str += Partition.GetPartitionString(part);
        }

        str += String.format(" (0x%04x)", _partitionMap);

        return str;
    }

    private void RefreshList() {
        // Scans partitions 0 to 15 and appends missing members in scan order, so the list is not
        // always sorted; for example, {5} plus AddPartition(2) gives [5, 2].
        for (byte i = 0; i < 16; i++) {
            if (PartitionNumIsInList(i)) {
                if (!_partitionList.contains(i)) {
                    _partitionList.add(i);
                }
            } else {
                // Boxing to Byte selects List.remove(Object) and removes the value i; a primitive
                // would widen to int and call remove(int index) instead.
                _partitionList.remove(new Byte(i));
            }
        }
    }
}
