package main;

/**
 * The flag that keeps drawing and the handling of server packets apart.
 */
public final class PaintLock {

    /**
     * Volatile, so a change made by one thread is seen by the other.
     */
    public static volatile boolean busy;
}
