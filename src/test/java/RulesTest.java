/*
 * Calls two static rules directly, with no emulator running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules that need no running game. */
public class RulesTest {

    @Test
    public void tileMapNeedsExactlyRowsTimesColumnsIdsAfterItsHeader() {
        // A header of 2 by 3 needs six ids; the second array has five, so fromArray returns null.
        assertNotNull(TileMap.fromArray(new int[] {2, 3, 1, 2, 3, 4, 5, 6}));
        assertNull(TileMap.fromArray(new int[] {2, 3, 1, 2, 3, 4, 5}));
    }

    @Test
    public void bytesToIntReadsFourUnsignedBytesLittleEndian() {
        // 73730 is 2 + 32×256 + 1×65536, and byte -1 reads as 255 because each byte is taken
        // unsigned.
        assertEquals(73730, kof_app.bytesToInt(new byte[] {2, 32, 1, 0}));
        assertEquals(0xFF, kof_app.bytesToInt(new byte[] {-1, 0, 0, 0}));
    }
}
