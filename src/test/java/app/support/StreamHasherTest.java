/*
 * Checks StreamHasher's digest against fixed values for known inputs, and that feeding the same
 * bytes in chunks of any size gives the digest of a single update. hash uses a fresh hasher each
 * time, because update accumulates state until digest is called.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StreamHasherTest {

    private static long hash(byte[] data) {
        StreamHasher hasher = new StreamHasher();
        hasher.update(data, 0, data.length);
        return hasher.digest();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void knownInputsGiveXxHash32SeedZeroValues() {
        // Expected values are long literals, so digest must give the unsigned 32-bit result;
        // 0xE2293B2F as an int would be negative and not compare equal.
        assertEquals(0x02CC5D05L, hash(new byte[0]));
        assertEquals(0x550D7456L, hash(ascii("a")));
        assertEquals(0x32D153FFL, hash(ascii("abc")));
        assertEquals(0xE2293B2FL, hash(ascii("Nobody inspects the spammish repetition")));
    }

    @Test
    public void hashFedInChunksEqualsHashOfWholeInput() {
        byte[] data = ascii("Nobody inspects the spammish repetition, nor the spammish stripes of it.");
        long whole = hash(data);
        // Every chunk size from 1 to the whole 72 bytes is tried; for example, chunk 5 gives
        // fourteen updates of 5 bytes and a final one of 2.
        for (int chunk = 1; chunk <= data.length; chunk++) {
            StreamHasher hasher = new StreamHasher();
            for (int offset = 0; offset < data.length; offset += chunk) {
                hasher.update(data, offset, Math.min(chunk, data.length - offset));
            }
            assertEquals("chunk size " + chunk, whole, hasher.digest());
        }
    }
}
