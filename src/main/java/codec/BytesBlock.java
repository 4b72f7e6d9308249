/*
 * Holds a byte array privately; each subclass decides what emptyBytes returns.
 */
package codec;

public abstract class BytesBlock {
    private final byte[] bytes;

    public BytesBlock(byte[] bytes) {
        this.bytes = bytes;
    }

    public abstract byte[] emptyBytes();
}
