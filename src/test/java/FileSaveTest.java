import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class FileSaveTest
{
	/** From the editor's menu (open): save to file in a size (0 large .. 2 small) under the name AD; the browser's roots come up. */
	static Object saveToFile(Emu emu, int size) throws Exception
	{
		emu.choose(emu.text(0, 19));
		emu.choose(emu.text(0, 27 + size));
		emu.waitTop("TextInput");
		// Keys 2 and 3, pressed once each, type the name AD; FIRE accepts it.
		emu.key('2', '3', Emu.FIRE);
		return emu.waitTop("OptionMenu");
	}

	@Test
	public void savesTheAvatarAsBmpAndAsksBeforeReplacing() throws Exception
	{
		Emu emu = new Emu();
		emu.start();
		emu.newAvatar();
		Thread.sleep(500);
		emu.key(Emu.SOFT_LEFT);
		Object roots = saveToFile(emu, 2);
		assertEquals(emu.text(2, 11), Emu.get(roots, "caption"));
		// the right soft key at the top level asks for a folder first
		emu.key(Emu.SOFT_RIGHT);
		assertEquals(emu.text(2, 6), Emu.get(emu.waitTop("ScrollBox"), "bodyText"));
		emu.key(Emu.FIRE);
		emu.choose("\u00ac C/");
		// c/ has no folders: its ScrollBox saves with the right soft key
		assertEquals(emu.text(2, 12), Emu.get(emu.waitTop("ScrollBox"), "bodyText"));
		emu.key(Emu.SOFT_RIGHT);
		assertEquals(emu.text(1, 16), Emu.get(emu.waitTop("ScrollBox"), "bodyText"));
		File file = new File(emu.fsRoot, "c/AD.bmp");
		BufferedImage bmp = ImageIO.read(file);
		assertEquals(128, bmp.getWidth());
		assertEquals(170, bmp.getHeight());
		// 54 header bytes, then 170 rows of 128 × 3 = 384 bytes, already a multiple of 4 so
		// unpadded: 65,334 bytes in all.
		assertEquals(54 + 128 * 3 * 170, file.length());
		// the head (centre) is drawn over the background (corner)
		int head = bmp.getRGB(64, 75) & 0xFFFFFF, back = bmp.getRGB(2, 2) & 0xFFFFFF;
		assertTrue(head != 0xFFFFFF && head != back);
		// the same name again, large (the menu is back): asks before replacing
		emu.key(Emu.FIRE);
		saveToFile(emu, 0);
		emu.key(Emu.FIRE);
		emu.waitTop("ScrollBox");
		emu.key(Emu.FIRE); // select saves there too
		assertEquals("AD.BMP " + emu.text(2, 8), Emu.get(emu.waitTop("OptionMenu"), "caption"));
		// Still the small image: nothing is written before Yes.
		assertEquals(128, ImageIO.read(file).getWidth());
		emu.choose(emu.text(2, 9));
		emu.waitTop("ScrollBox");
		// Yes replaced it with the large size, 240 wide.
		assertEquals(240, ImageIO.read(file).getWidth());
	}
}
