package codec;

public final class EmptyBytesBlock extends BytesBlock {
    @java.lang.Override
    public final byte[] emptyBytes() {
        return ByteCodec.decode("");
    }

    public EmptyBytesBlock(byte[] bytes) {
        super(bytes);
    }
}
