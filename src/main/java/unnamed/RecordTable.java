/*
 * Loads a fixed number of records from a binary stream and links each one to its children. The
 * constructor fills every slot with a Record bound to this table. readAll then reads the records
 * back to back in index order, and afterwards fills each record's childIds from the parentIndex
 * values of the others.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable
{
    public Record[] records;
    
    public RecordTable(final int capacity) {
        this.records = new Record[capacity];
        for (int i = 0, len = capacity; i < len; ++i) {
            this.records[i] = new Record(this);
        }
    }
    
    /**
     * Fields are read in this fixed order, mostly single bytes with readUTF strings and int and
     * short values, so the stream layout must match exactly. The id also becomes the record's
     * skillId.
     */
    public final void readRecord(final byte id, final DataInputStream input) throws IOException {
        this.records[id].skillId = id;
        this.records[id].title = input.readUTF();
        this.records[id].description = input.readUTF();
        this.records[id].targetType = input.readByte();
        this.records[id].levelReq = input.readByte();
        this.records[id].statReq = input.readByte();
        this.records[id].parentIndex = input.readByte();
        this.records[id].rangeType = input.readByte();
        this.records[id].targetFlag = input.readByte();
        this.records[id].cost = input.readByte();
        this.records[id].cooldownMs = input.readInt();
        this.records[id].durationMs = input.readInt();
        this.records[id].targetClass = input.readByte();
        this.records[id].directionType = input.readByte();
        this.records[id].iconIndex = input.readByte();
        this.records[id].castAnim = input.readByte();
        this.records[id].selfEffect = input.readByte();
        this.records[id].selfEffectArg = input.readByte();
        this.records[id].targetEffect = input.readByte();
        this.records[id].targetEffectArg = input.readByte();
        this.records[id].effectCount = input.readByte();
        final Record record = this.records[id];
        // The stored effectCount is the byte read plus 2; for example, 1 in the stream gives 3.
        record.effectCount += 2;
        this.records[id].effectSide = input.readByte();
        this.records[id].effectParam1 = input.readByte();
        // A byte count prefixes the directions array; a negative count makes the allocation throw.
        final int effectCount = input.readByte();
        this.records[id].directions = new byte[effectCount];
        for (int j = 0; j < effectCount; ++j) {
            this.records[id].directions[j] = input.readByte();
        }
        this.records[id].minPower = input.readShort();
        this.records[id].targetMask = input.readShort();
        this.records[id].effectParam2 = input.readByte();
        this.records[id].extra2 = input.readByte();
    }
    
    public final void readAll(final DataInputStream input) throws IOException {
        for (int i = 0, len = this.records.length; i < len; ++i) {
            this.readRecord((byte)i, input);
        }
        // Every record whose parentIndex equals record k's skillId is appended to k's childIds in
        // index order. For example, if records 4 and 7 name 2 as parent, record 2 gets 4 then 7.
        // Slots holding -1 count as free, a record naming itself lists itself, and children beyond
        // the free slots are dropped.
        for (int k = 0; k < this.records.length; ++k) {
            for (int j = 0; j < this.records.length; ++j) {
                if (this.records[j].parentIndex == this.records[k].skillId) {
                    final Record record = this.records[k];
                    final byte idx = this.records[j].skillId;
                    final Record target = record;
                    final int max = target.childIds.length;
                    // Put the child id into the first free slot
                    for (int l = 0; l < max; ++l) {
                        if (target.childIds[l] == -1) {
                            target.childIds[l] = idx;
                            break;
                        }
                    }
                }
            }
        }
    }
}
