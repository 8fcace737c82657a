/*
 * Checks SlotTable's slot choice: once key 1 is marked done, key 2 still takes a free slot, and
 * key 5 goes to slot 0 only after keys 2 to 4 fill slots 1 to 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlotTableTest
{
	@Test
	public void aSecondKeyTakesAFreeSlotAndSlotZeroOnlyWhenAllAreBusy()
	{
		SlotTable.reset();
		SlotTable.acquire(1);
		SlotTable.markDone(1);
		SlotTable.acquire(2);
		assertArrayEquals(new int[] { 1, -1003, 0 }, SlotTable.slots[0]);
		assertArrayEquals(new int[] { 2, -1002, 0 }, SlotTable.slots[1]);
		assertEquals(-1001, SlotTable.slots[2][0]);
		SlotTable.acquire(3);
		SlotTable.acquire(4);
		SlotTable.acquire(5);
		assertEquals(5, SlotTable.slots[0][0]);
		assertArrayEquals(new int[] { 2, 3, 4 }, new int[] { SlotTable.slots[1][0], SlotTable.slots[2][0], SlotTable.slots[3][0] });
	}
}
