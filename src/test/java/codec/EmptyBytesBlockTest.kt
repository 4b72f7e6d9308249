/*
 * Checks that EmptyBytesBlock returns an empty array even when built from three bytes.
 */
package codec

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class EmptyBytesBlockTest {
    @Test
    fun emptyBytesIsEmptyWhateverTheBlockHolds() {
        assertArrayEquals(ByteArray(0), EmptyBytesBlock(byteArrayOf(1, 2, 3)).emptyBytes())
    }
}
