import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class MmsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		new Emu();
		TextUtil.parseText(new String(TextUtil.class.getResourceAsStream("/txt.stg").readAllBytes(), StandardCharsets.UTF_8));
		outbox();
	}

	static File outbox() throws Exception
	{
		File dir = Files.createTempDirectory("mms").toFile();
		System.setProperty("mms.outbox", dir.getPath());
		return dir;
	}

	static String read(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sendsImageTextAndSignature() throws Exception
	{
		Image img = Image.createImage(5, 3);
		Graphics g = img.getGraphics();
		g.setColor(0x3366CC);
		g.fillRect(1, 1, 3, 1);
		// 160 characters after trimming is the most allowed
		String text = "Hi from me " + "x".repeat(149);
		File outbox = outbox();
		assertEquals(TextUtil.getText(1, 14), MmsSender.sendMms(" +123 ", "  " + text + " ", img, 1));
		File[] sent = outbox.listFiles();
		assertEquals(1, sent.length);
		assertArrayEquals(ImageEncoder.encode(img).toByteArray(), Files.readAllBytes(new File(sent[0], "id0.bmp").toPath()));
		assertEquals("\r" + text + "\r", read(sent[0], "id1.txt"));
		assertEquals("\r" + TextUtil.getText(1, 19) + "\r", read(sent[0], "id2.txt"));
		assertEquals("mms://+123", read(sent[0], "address.txt"));
	}

	@Test
	public void refusesBadPhoneOrText() throws Exception
	{
		Image img = Image.createImage(2, 2);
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
