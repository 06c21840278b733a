/*
 * Computes a seeded 32-bit hash over bytes that may arrive in any chunking. update buffers input
 * into 16-byte stripes and mixes each stripe's four little-endian words into four state lanes.
 * digest folds the lanes, the total length and the buffered tail of under 16 bytes into the
 * result. Splitting the same bytes into different update calls gives the same digest. digest
 * writes no fields, so it can be called repeatedly, and later updates continue the same stream.
 */
package app.support;

//Streaming 32-bit hash over byte data: feed it in chunks with update() and read the result with digest()
public class StreamHasher {
    private final int seed;
    private final int[] state = new int[4];
    private final byte[] buffer = new byte[16];
    private int bufferedLength;
    private int totalLength;
    private boolean hasStripes;

    //Reads a little-endian 32-bit integer
    private static int readIntLE(byte[] bytes, int offset) {
        // Masking each byte with 255 stops sign extension, so byte 0x80 contributes 128 instead of
        // -128 before shifting.
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 3] & 255) << 24;
    }

    private void resetState() {
        // All four lanes derive from the seed with wrapping int arithmetic; lane 2 starts at the
        // seed itself, which digest also uses for inputs under 16 bytes.
        this.state[0] = this.seed - 1640531535 - 2048144777;
        this.state[1] = this.seed + -2048144777;
        this.state[2] = this.seed;
        this.state[3] = this.seed - -1640531535;
    }

    //Mixes one 16-byte stripe into the state
    private void processStripe(byte[] data, int offset) {
        int r0 = this.state[0];
        int r1 = this.state[1];
        int r2 = this.state[2];
        int r3 = this.state[3];
        // Word j of the stripe feeds lane j by multiplying, rotating left by 13 and multiplying
        // again; all products wrap in 32 bits.
        r0 += readIntLE(data, offset) * -2048144777;
        r0 = Integer.rotateLeft(r0, 13);
        r0 *= -1640531535;
        r1 += readIntLE(data, offset + 4) * -2048144777;
        r1 = Integer.rotateLeft(r1, 13);
        r1 *= -1640531535;
        r2 += readIntLE(data, offset + 8) * -2048144777;
        r2 = Integer.rotateLeft(r2, 13);
        r2 *= -1640531535;
        r3 += readIntLE(data, offset + 12) * -2048144777;
        r3 = Integer.rotateLeft(r3, 13);
        r3 *= -1640531535;
        this.state[0] = r0;
        this.state[1] = r1;
        this.state[2] = r2;
        this.state[3] = r3;
        // Marks that at least one full stripe was mixed, which decides how digest starts its
        // result.
        this.hasStripes = true;
    }

    public StreamHasher() {
        // The default seed is 0, which is the seed certHash uses.
        this(0);
    }

    public long digest() {
        // With 16 or more bytes the four lanes are rotated and summed; for shorter input the lanes
        // were never touched and lane 2, the seed, plus a constant is used instead.
        int hash = this.hasStripes ? Integer.rotateLeft(this.state[0], 1) + Integer.rotateLeft(this.state[1], 7) + Integer.rotateLeft(this.state[2], 12) + Integer.rotateLeft(this.state[3], 18) : this.state[2] + 374761393;
        // Adding the total length distinguishes inputs whose stripes and tails would otherwise mix
        // identically.
        hash += this.totalLength;

        int i;
        // The tail is consumed four bytes at a time, then byte by byte; e.g. 7 buffered bytes give
        // one word at index 0 and then single bytes 4, 5 and 6.
        for(i = 0; i <= this.bufferedLength - 4; i += 4) {
            hash += readIntLE(this.buffer, i) * -1028477379;
            hash = Integer.rotateLeft(hash, 17);
            hash *= 668265263;
        }

        while(i < this.bufferedLength) {
            hash += (this.buffer[i] & 255) * 374761393;
            hash = Integer.rotateLeft(hash, 11);
            hash *= -1640531535;
            ++i;
        }

        // Alternating shifts and multiplies spread every input bit across the whole 32-bit result.
        hash ^= hash >>> 15;
        hash *= -2048144777;
        hash ^= hash >>> 13;
        hash *= -1028477379;
        hash ^= hash >>> 16;
        // Masking drops the sign extension, so an int of -1 is returned as 4294967295.
        return (long)hash & 4294967295L;
    }

    //Updates current stream hash using the bytes of a buffer
    public void update(byte[] inputBuffer, int offset, int length) {
        // Zero or negative lengths leave both the buffer and totalLength untouched.
        if (length <= 0) return; //Nothing to add

        //Update stream hasher length
        this.totalLength += length;
        int end = offset + length;
        int stripeRemaining = 16 - this.bufferedLength;
        // True when buffered plus new bytes still total under 16; e.g. 10 buffered plus 5 new are
        // stored, leaving 15 buffered.
        if (length + this.bufferedLength - 16 < 0) {
            //Less than one stripe: Store for next operation
            System.arraycopy(inputBuffer, offset, this.buffer, this.bufferedLength, length);
            this.bufferedLength += length;
            return;
        }

        if (this.bufferedLength > 0) {
            //Complete previous stripe
            System.arraycopy(inputBuffer, offset, this.buffer, this.bufferedLength, stripeRemaining);
            processStripe(this.buffer, 0);

            //Update current offset
            offset += stripeRemaining;
        }

        //Process complete stripes
        for (; offset <= end - 16; offset += 16) {
            processStripe(inputBuffer, offset);
        }

        //Store residual stripe
        if (offset < end) {

            //Store any remaining buffered part
            this.bufferedLength = end - offset;
            System.arraycopy(inputBuffer, offset, this.buffer, 0, this.bufferedLength);
        } else {
            // The old buffered bytes have all been consumed by the first stripe, so the count must
            // drop to 0 here rather than keep its previous value.
            this.bufferedLength = 0;
        }
    }

    public StreamHasher(int seed) {
        this.seed = seed;
        // resetState reads seed, so the field must be assigned before it is called.
        resetState();
    }

}
