import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class GalleryTest
{
	Emu emu;

	@Test
	public void saveRestartOpenGalleryDelete() throws Exception
	{
		emu = new Emu();
		emu.start();
		List<String> plain = emu.mainMenu();
		assertEquals(Arrays.asList(emu.text(0, 15), emu.text(0, 9), emu.text(0, 8), emu.text(0, 10)), plain);
		Object editor = emu.newAvatar();
		// Copies, because the editor changes these static arrays in place; the uncopied reference
		// in replaceAndLowStorage later sees such a change.
		int[][] fresh = copy((int[][]) emu.statics("AvatarRenderer", "params"));
		int[] freshColors = ((int[]) emu.statics("AvatarRenderer", "colors")).clone();
		// the head's next variant, then its colour tool (the fifth): the next colour
		emu.key(Emu.LEFT);
		Emu.waitFor("head picked", () -> (Integer) Emu.get(Emu.get(editor, "pieceSelector"), "selectedIndex") == 1);
		emu.key(Emu.DOWN);
		Emu.waitFor("head variant 2", () -> ((int[][]) emu.statics("AvatarRenderer", "params"))[0][1] == 2);
		emu.key(Emu.FIRE);
		Emu.waitFor("tools", () -> (Integer) Emu.get(editor, "subPhase") == 1);
		emu.key(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
		Emu.waitFor("colours", () -> (Integer) Emu.get(editor, "subPhase") == 8);
		emu.key(Emu.RIGHT, Emu.FIRE);
		Emu.waitFor("colour applied", () -> (Integer) Emu.get(editor, "subPhase") == 1);
		emu.key(Emu.SOFT_LEFT);
		save();
		assertEquals(emu.text(1, 16), body(emu.waitTop("ScrollBox")));
		emu.key(Emu.FIRE);
		// Taken once the save is confirmed: the values stored under ADG.
		int[][] params = copy((int[][]) emu.statics("AvatarRenderer", "params"));
		int[] colors = ((int[]) emu.statics("AvatarRenderer", "colors")).clone();
		emu.waitScreen("PuzzleEditor", 1);
		emu.key(Emu.SOFT_LEFT);
		// Text 10 is Exit, chosen twice, then text 5 answers Yes.
		emu.choose(emu.text(0, 10));
		emu.choose(emu.text(0, 10));
		emu.choose(emu.text(0, 5));
		assertTrue(emu.ended());
		// a new start reads the store: Open and Gallery join the main menu, Open edits the chosen one
		emu.start();
		List<String> menu = emu.mainMenu();
		assertEquals(Arrays.asList(emu.text(0, 15), emu.text(0, 16), emu.text(0, 17), emu.text(0, 9), emu.text(0, 8), emu.text(0, 10)), menu);
		emu.choose(emu.text(0, 16));
		Object list = emu.waitTop("OptionMenu");
		assertEquals(emu.text(1, 6), Emu.get(list, "caption"));
		assertEquals(Arrays.asList("ADG"), Arrays.asList((String[]) Emu.get(list, "items")));
		emu.key(Emu.FIRE);
		Object opened = emu.waitScreen("PuzzleEditor", 1);
		assertEquals("ADG", Emu.get(opened, "levelName"));
		assertArrayEquals(params, (int[][]) emu.statics("AvatarRenderer", "params"));
		assertArrayEquals(colors, (int[]) emu.statics("AvatarRenderer", "colors"));
		// The saved avatar differs from a fresh one, so the equalities above show it was loaded,
		// not rebuilt.
		assertFalse(Arrays.deepEquals(fresh, params));
		assertFalse(Arrays.equals(freshColors, colors));
		// a change, not saved on the way to the gallery (No), stays out of it
		emu.key(Emu.DOWN);
		Emu.waitFor("a change", () -> (Boolean) Emu.get(opened, "dirty"));
		// the editor's menu leads to the gallery; its menu deletes the shown avatar after Yes
		emu.key(Emu.SOFT_LEFT);
		emu.choose(emu.text(0, 17));
		// Text 6 answers No to saving the change first.
		emu.choose(emu.text(0, 6));
		Object gallery = emu.waitScreen("LevelSelectScreen", 0);
		assertEquals(0, Emu.get(gallery, "levelIndex"));
		assertArrayEquals(new String[] {"ADG"}, (String[]) emu.statics("LevelSelectScreen", "levelNames"));
		assertArrayEquals(params, ((int[][][]) emu.statics("Game", "savedParams"))[0]);
		emu.key(Emu.FIRE);
		emu.choose(emu.text(0, 23));
		assertEquals(emu.text(1, 5), Emu.get(emu.waitTop("OptionMenu"), "caption"));
		emu.choose(emu.text(0, 5));
		assertEquals(plain, emu.mainMenu());
		// After the delete the record's count is 0.
		assertEquals(0, stored().readInt());
	}

	@Test
	public void replaceAndLowStorage() throws Exception
	{
		emu = new Emu();
		emu.start();
		Object editor = emu.newAvatar();
		// too little storage: the message instead of the name, and no store left behind
		emu.sizeAvailable = 600;
		emu.key(Emu.SOFT_LEFT);
		emu.choose(emu.text(0, 18));
		assertEquals(emu.text(1, 18), body(emu.waitTop("ScrollBox")));
		emu.key(Emu.FIRE);
		// MIDP reports no stores as null, so the failed save left none behind.
		assertNull(RecordStore.listRecordStores());
		// Enough room again for the saves that follow.
		emu.sizeAvailable = 0x100000;
		emu.waitScreen("PuzzleEditor", 1);
		save();
		emu.waitTop("ScrollBox");
		emu.key(Emu.FIRE);
		int[][] first = copy((int[][]) emu.statics("AvatarRenderer", "params"));
		emu.waitScreen("PuzzleEditor", 1);
		emu.key(Emu.DOWN);
		Emu.waitFor("a change", () -> (Boolean) Emu.get(editor, "dirty"));
		// Not copied: this is the live array, which the check at the end watches change.
		int[][] changed = (int[][]) emu.statics("AvatarRenderer", "params");
		assertFalse(Arrays.deepEquals(first, changed));
		// the same name asks first: No stores nothing and asks for a name again, Yes replaces
		save();
		// '~' breaks lines in these texts, so it is read as a space.
		assertEquals(emu.text(1, 7), ((String) Emu.get(emu.waitTop("OptionMenu"), "caption")).replace('~', ' '));
		emu.choose(emu.text(0, 6));
		// Accepts either popup, so a save made after No shows up as a ScrollBox and fails the
		// check below.
		Emu.waitFor("the next popup", () -> "TextInput ScrollBox".contains(emu.top().getClass().getName()));
		// No kept the single stored avatar.
		assertEquals(1, stored().readInt());
		assertEquals("TextInput", emu.top().getClass().getName());
		emu.waitTop("TextInput");
		emu.key('2', '3', '4', Emu.FIRE);
		emu.choose(emu.text(0, 5));
		assertEquals(emu.text(1, 16), body(emu.waitTop("ScrollBox")));
		DataInputStream in = stored();
		// Layout: count, UTF name, then every params value row by row.
		assertEquals(1, in.readInt());
		assertEquals("ADG", in.readUTF());
		for (int[] row : changed)
			for (int v : row)
				assertEquals(v, in.readInt());
		// the gallery keeps what was saved while the editor goes on
		int[][] saved = copy(changed);
		emu.key(Emu.FIRE);
		emu.waitScreen("PuzzleEditor", 1);
		emu.key(Emu.DOWN);
		Emu.waitFor("another change", () -> !Arrays.deepEquals(saved, changed));
		assertArrayEquals(saved, ((int[][][]) emu.statics("Game", "savedParams"))[0]);
	}

	/** Save in the editor's menu under the name ADG, typed with the keys 2, 3, 4. */
	void save() throws Exception
	{
		emu.key(Emu.SOFT_LEFT);
		emu.choose(emu.text(0, 18));
		emu.waitTop("TextInput");
		emu.key('2', '3', '4', Emu.FIRE);
	}

	/** The data record of the gallery's store (count, then name, params and colours of each). */
	static DataInputStream stored() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("galleryData", false);
		try
		{
			// Record 2 is the data record; getRecord returns a copy, so the stream outlives the
			// close below.
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	static String body(Object box) throws Exception
	{
		// Normalised ('~' to space, upper case) so texts compare alike.
		return ((String) Emu.get(box, "bodyText")).replace('~', ' ').toUpperCase();
	}

	static int[][] copy(int[][] a)
	{
		// A deep copy: clone() on an int[][] would share its rows.
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i].clone();
		return c;
	}
}
