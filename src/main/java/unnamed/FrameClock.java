/*
 * Little-endian 16-bit readers plus public fields for frame timing.
 */
package unnamed;

public final class FrameClock {


    public FrameClock() {
    }

    /**
     * Low byte first: bytes 0x34 then 0x12 give 0x1234; both readers agree because the two bytes
     * never overlap.
     */
    static short readShortLE(byte abyte0[], int i) {
        int j = abyte0[i++] & 255;
        return (short) (j |= (abyte0[i] & 255) << 8);
    }

    public static short readShortAdd(byte abyte0[], int i) {
        int j = abyte0[i++] & 255;
        return (short) (j += ((abyte0[i] & 255) << 8));
    }

    public static long startTime;
    public static int frameCount;
    public static long lastTime;
    public static int frameStep;

}
