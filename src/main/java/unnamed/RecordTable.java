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
    
    public final void readRecord(final byte id, final DataInputStream input) throws IOException {
        this.records[id].recordId = id;
        this.records[id].title = input.readUTF();
        this.records[id].description = input.readUTF();
        this.records[id].type = input.readByte();
        this.records[id].level = input.readByte();
        this.records[id].minLevel = input.readByte();
        this.records[id].parentId = input.readByte();
        this.records[id].group = input.readByte();
        this.records[id].rank = input.readByte();
        this.records[id].cost = input.readByte();
        this.records[id].price = input.readInt();
        this.records[id].count = input.readInt();
        this.records[id].slot = input.readByte();
        this.records[id].maxStack = input.readByte();
        this.records[id].sortOrder = input.readByte();
        this.records[id].width = input.readByte();
        this.records[id].height = input.readByte();
        this.records[id].rarity = input.readByte();
        this.records[id].minValue = input.readByte();
        this.records[id].maxValue = input.readByte();
        this.records[id].duration = input.readByte();
        final Record record = this.records[id];
        record.duration += 2;
        this.records[id].strength = input.readByte();
        this.records[id].agility = input.readByte();
        final int effectCount = input.readByte();
        this.records[id].effects = new byte[effectCount];
        for (int j = 0; j < effectCount; ++j) {
            this.records[id].effects[j] = input.readByte();
        }
        this.records[id].power = input.readShort();
        this.records[id].radius = input.readShort();
        this.records[id].extra = input.readByte();
        this.records[id].extra2 = input.readByte();
    }
    
    public final void readAll(final DataInputStream input) throws IOException {
        for (int i = 0, len = this.records.length; i < len; ++i) {
            this.readRecord((byte)i, input);
        }
        for (int k = 0; k < this.records.length; ++k) {
            for (int j = 0; j < this.records.length; ++j) {
                if (this.records[j].parentId == this.records[k].recordId) {
                    final Record record = this.records[k];
                    final byte idx = this.records[j].recordId;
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
