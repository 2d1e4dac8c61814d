package main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Inflates the zlib data that the server sends: the skill table and the maps.
 */
public final class Decompressor {

    public byte[] decompress(byte[] data) throws IOException {
        // Reads the inflated data to its end and closes the stream.
        return Utils.readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }
}
