/*
 * Tests MMS sending. A run through the editor's menu writes one message into a temporary outbox,
 * and its part files are checked. Direct MmsSender.sendMms calls check that bad numbers or texts
 * throw IllegalArgumentException and that an oversized image returns an error text.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class MmsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		new Emu();
		// Loads txt.stg so TextUtil.getText works in the tests that never start the MIDlet.
		TextUtil.parseText(new String(TextUtil.class.getResourceAsStream("/txt.stg").readAllBytes(), StandardCharsets.UTF_8));
		outbox();
	}

	static File outbox() throws Exception
	{
		File dir = Files.createTempDirectory("mms").toFile();
		// The MMS Connection stub reads this property on each send, so every test gets its own
		// outbox folder.
		System.setProperty("mms.outbox", dir.getPath());
		return dir;
	}

	static String read(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sendsFromTheEditorMenu() throws Exception
	{
		Emu emu = new Emu();
		File outbox = outbox();
		emu.start();
		emu.newAvatar();
		// Send MMS, small (128), the text "AD" and the number 123, typed on the keypad
		emu.key(Emu.SOFT_LEFT);
		emu.choose(emu.text(0, 20));
		emu.choose(emu.text(0, 29));
		emu.waitTop("TextInput");
		emu.key('2', '3', Emu.FIRE);
		emu.waitTop("TextInput");
		emu.key('1', '2', '3', Emu.FIRE);
		assertEquals(emu.text(1, 14), GalleryTest.body(emu.waitTop("ScrollBox")));
		File[] sent = outbox.listFiles();
		assertEquals(1, sent.length);
		// Parts are files named by content id: id0 the image, id1 the typed text, id2 a text from
		// txt.stg, plus address.txt for the number.
		assertEquals(128, ImageIO.read(new File(sent[0], "id0.bmp")).getWidth());
		assertEquals("\rAD\r", read(sent[0], "id1.txt"));
		assertEquals("\r" + TextUtil.getText(1, 19) + "\r", read(sent[0], "id2.txt"));
		assertEquals("mms://123", read(sent[0], "address.txt"));
	}

	@Test
	public void refusesBadPhoneOrText() throws Exception
	{
		Image img = Image.createImage(2, 2);
		// Each pair is number, then text; a 161-character text is refused as well.
		String[][] bad = {{null, "hi"}, {"12a", "hi"}, {"1+2", "hi"}, {" ", "hi"}, {"123", null}, {"123", "   "}, {"123", "x".repeat(161)}};
		for (String[] a : bad)
			try
			{
				MmsSender.sendMms(a[0], a[1], img, 1);
				fail(a[0] + " / " + a[1]);
			}
			catch (IllegalArgumentException e)
			{
			}
	}

	@Test
	public void tooBigMessage() throws Exception
	{
		// 320x320 pixels make a 300 KB BMP; with the header and texts it is over the bound
		assertEquals(TextUtil.getText(1, 11), MmsSender.sendMms("123", "hi", Image.createImage(320, 320), 1));
	}
}
