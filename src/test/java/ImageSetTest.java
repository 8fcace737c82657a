/*
 * Reads frame sizes and colours from the image-set text files, then checks two things: that the
 * running main menu popup takes its borders, scroll bar width and caption gap from them, and that
 * the menu background's logo is drawn with exactly its frame's size.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class ImageSetTest
{
	/** width, height and colour of each frame of an image set in src/main/resources */
	static int[][] frames(String name) throws Exception
	{
		String[] lines = Files.readString(Paths.get("src/main/resources", name)).trim().split("\n");
		int[][] f = new int[lines.length][];
		for (int i = 0; i < lines.length; i++)
		{
			String[] v = lines[i].trim().split("\\s+");
			f[i] = new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2], 16)};
		}
		return f;
	}

	@Test
	public void popupBordersAndAnchoredFramesComeFromTheFiles() throws Exception
	{
		Emu emu = new Emu();
		emu.start();
		emu.mainMenu();
		Object menu = emu.top();
		int[][] borders = frames("menuBorders.is");
		assertEquals(borders[0][0], Emu.get(menu, "leftBorder"));
		assertEquals(borders[1][0], Emu.get(menu, "rightBorder"));
		assertEquals(borders[0][1], Emu.get(menu, "topBorder"));
		assertEquals(borders[2][1], Emu.get(menu, "bottomBorder"));
		assertEquals(Math.max(borders[9][0], borders[10][0]), Emu.get(menu, "scrollBarWidth"));
		assertEquals(borders[8][1] + 2, Emu.get(menu, "captionGap"));
		// the menu background's logo.si stands BOTTOM|RIGHT at (239, 320 - icon height - 2)
		int[] logo = frames("logo.si")[0];
		int right = 239, bottom = 320 - frames("systemIcons.is")[0][1] - 2;
		int inside = logo[2] | 0xFF000000;
		// The logo spans x from right - width to right - 1 and y from bottom - height to bottom -
		// 1. Both corners carry its colour, made opaque as screen pixels are, and the pixels just
		// past the right, bottom and left edges don't.
		assertEquals(inside, emu.screen().getRGB(right - logo[0], bottom - logo[1]));
		assertEquals(inside, emu.screen().getRGB(right - 1, bottom - 1));
		assertNotEquals(inside, emu.screen().getRGB(right, bottom - 1));
		assertNotEquals(inside, emu.screen().getRGB(right - 1, bottom));
		assertNotEquals(inside, emu.screen().getRGB(right - logo[0] - 1, bottom - logo[1]));
	}
}
