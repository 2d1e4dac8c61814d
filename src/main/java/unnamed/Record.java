/*
 * Plain mutable holder for one skill record's fields; only childIds is set up at construction,
 * sized from the owning table's record count.
 */
package unnamed;

/**
 * One skill record of the skill table, filled by RecordTable.readRecord.
 */
public final class Record {
    public byte skillId;
    public String title;
    public String description;
    public byte targetType;
    public byte levelReq;
    public byte statReq;
    public byte parentIndex;
    public byte rangeType;
    public byte targetFlag;
    /** The learned level; 0 means not learned. */
    public byte cost;
    public int cooldownMs;
    public int durationMs;
    public byte targetClass;
    public byte directionType;
    public int iconIndex;
    public int castAnim;
    public int selfEffect;
    public byte selfEffectArg;
    public int targetEffect;
    public byte targetEffectArg;
    public byte effectCount;
    public byte effectSide;
    public byte effectParam1;
    /**
     * The constructor does not allocate this array, so it stays null until assigned.
     */
    public byte[] directions;
    public int minPower;
    public int targetMask;
    public byte effectParam2;
    public byte extra2;
    public byte[] childIds;
    public boolean available;

    /**
     * Needs a table whose records array already exists, or this throws NullPointerException. Each
     * childIds slot is preset to -1, so a slot never written differs from Java's default 0.
     */
    public Record(RecordTable table) {
        childIds = new byte[table.records.length];
        for (int i = 0; i < childIds.length; i++) {
            childIds[i] = -1;
        }
    }
}
