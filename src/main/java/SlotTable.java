/**
 * Four static slots hold id, state and value; reset must run first, since acquire claims only
 * state -1001 and zeroed slots match none. acquire sets -1002, overwriting slot 0 when nothing is
 * free, markDone turns an id's -1002 into -1003, and releaseDone returns those to -1001.
 */
public abstract class SlotTable {

	public static int[][] slots = new int[4][3]; // id, state, value

	public static void reset() {
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1001;
			slots[i][1] = -1001;
			slots[i][2] = 0;
		}
	}

	public static void releaseDone() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][1] == -1003) {
				slots[i][0] = -1001;
				slots[i][1] = -1001;
				slots[i][2] = 0;
			}
		}
	}

	public static void acquire(int id) {
		for (int i = 0; i < slots.length; i++) {	
			if (slots[i][1] == -1001) {
				slots[i][0] = id;
				slots[i][1] = -1002;
				slots[i][2] = 0;	
				return;
			} else if (i == slots.length - 1) {
				// Slot 0 is taken over when all are busy
				slots[0][0] = id;
				slots[0][1] = -1002;
				slots[0][2] = 0;
			}
		}
	}

	public static void markDone(int id) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == id) {
				if (slots[i][1] == -1002) {
					slots[i][1] = -1003;
				}
			}
		}
	}

}
