package main;

/**
 * The chat channels: which channel is in use and whether its page is open.
 */
public final class ChatManager {

    /**
     * One open flag for each of the four channels.
     */
    public static boolean[] openFlags = new boolean[4];
    public static int channel;
}
