/*
 * Tests TextUtil's layout with the emulated font: word wrapping within a pixel width, height and
 * width of ~-separated lines, truncation, parsing txt.stg, and drawing limited to set bounds.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		new Emu();
	}

	static int w(String s)
	{
		return TextUtil.stringWidth(s);
	}

	@Test
	public void wrapKeepsWordsBreaksLongOnesAndFits()
	{
		// Words stay whole: the space after bbb becomes the break, and the given ~ is kept.
		assertEquals("aaa bbb~ccc~dd", TextUtil.wrapText("aaa bbb ccc~dd", w("aaa bbb")));
		// A word wider than the width is cut: ten m's at three per line.
		assertEquals("mmm~mmm~mmm~m", TextUtil.wrapText("mmmmmmmmmm", w("mmm")));
		String text = "Left/right picks the part (head, eyes, nose...), up/down its variant.~Supercalifragilisticexpialidocious!";
		String wrapped = TextUtil.wrapText(text, 60);
		for (String line : TextUtil.split(wrapped, '~'))
			assertTrue(line, w(line) <= 60);
		// Wrapping only turns spaces into ~ or adds ~, so the other characters are unchanged.
		assertEquals(text.replaceAll("[~ ]", ""), wrapped.replaceAll("[~ ]", ""));
	}

	@Test
	public void measureAndTruncate()
	{
		assertEquals(3 * TextUtil.lineHeight(), TextUtil.textHeight("a~bbbb~cc"));
		// The width of multi-line text is that of its widest line.
		assertEquals(w("bbbb"), w("a~bbbb~cc"));
		assertEquals("Hello", TextUtil.truncate("Hello world", w("Hello")));
		assertEquals("Hi", TextUtil.truncate("Hi", w("Hello")));
	}

	@Test
	public void parsesTxtStg() throws Exception
	{
		TextUtil.parseText(new String(TextUtil.class.getResourceAsStream("/txt.stg").readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("Message sent.", TextUtil.getText(1, 14));
		assertNull(TextUtil.getText(1, 15));
	}

	@Test
	public void drawTextStaysInBoundsAndRestoresClip()
	{
		Image img = Image.createImage(40, 60);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 60);
		g.setClip(0, 0, 40, 50);
		int h = TextUtil.lineHeight();
		// With bounds one line high, only the first of the three lines may show.
		TextUtil.setBounds(0, 0, 40, h);
		TextUtil.drawText(g, 0, 0, Graphics.TOP | Graphics.LEFT, "MMMM~MMMM~MMMM");
		// The bounds are opened up again so later drawing isn't held to one line.
		TextUtil.setBounds(0, 0, 0xFFFF, 0xFFFF);
		int[] px = new int[40 * 60];
		img.getRGB(px, 0, 40, 0, 0, 40, 60);
		boolean inside = false;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) != 0xFFFFFF)
			{
				assertTrue("drawn at y " + i / 40, i / 40 < h);
				inside = true;
			}
		assertTrue(inside);
		assertArrayEquals(new int[] {0, 0, 40, 50}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}
}
