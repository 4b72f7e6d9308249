/*
 * A BytesBlock subclass whose emptyBytes result comes from ByteCodec.decode applied to an empty
 * string.
 */
package codec;

public final class EmptyBytesBlock extends BytesBlock {
    @Override
    public byte[] emptyBytes() {
        return ByteCodec.decode("");
    }

    public EmptyBytesBlock(byte[] bytes) {
        super(bytes);
    }
}
