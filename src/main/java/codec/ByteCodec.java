/*
 * Decodes standard Base64 text into raw bytes with the JDK decoder.
 */
package codec;

import java.util.Base64;

public final class ByteCodec {
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
