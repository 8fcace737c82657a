import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PolygonRendererTest
{
	static Image canvas()
	{
		MainCanvas.clipWidth = 120;
		MainCanvas.clipHeight = 120;
		return Image.createImage(120, 120);
	}

	static int rgb(Image img, int x, int y)
	{
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// Alpha masked off for plain RGB compares.
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void curveEndsOnItsLastPointWhenOnlyYDiffers() throws Exception
	{
		new Emu();
		Image img = canvas();
		// two straight segments: (10,10) to (50,10) to (10,50), a triangle when closed
		short[] xs = { 10, 23, 37, 50, 37, 23, 10 }, ys = { 10, 10, 10, 10, 23, 37, 50 };
		new PolygonRenderer(img.getGraphics()).drawBezier(xs, ys, true, 0xFF0000, -1);
		// (12, 45) is inside near the last point (x + y = 57 < 60), so it is filled only if the
		// curve ends there.
		assertEquals(0xFF0000, rgb(img, 12, 45));
	}

	@Test
	public void moreEdgesOnALineThanItHoldsStillFill() throws Exception
	{
		new Emu();
		Image img = canvas();
		// a saw of 12 teeth: 25 edges cross the row y = 35 (the first 20 kept), and in the transposed shape the column x = 35
		short[] xs = new short[26], ys = new short[26];
		for (int k = 0; k < 12; k++)
		{
			xs[2 * k] = (short) (8 * k);
			ys[2 * k] = 5;
			xs[2 * k + 1] = (short) (8 * k + 4);
			ys[2 * k + 1] = 40;
		}
		xs[24] = 96;
		ys[24] = 50;
		ys[25] = 50;
		PolygonRenderer r = new PolygonRenderer(img.getGraphics());
		r.drawPolygon(xs, ys, true, 0xFF0000, -1);
		// Crossings on y = 35 from the left: x = 0, then two per tooth; (88, 35) lies between the
		// 24th and 25th, past the first 20.
		assertEquals(0xFF0000, rgb(img, 88, 35));
		// Swapping xs and ys mirrors the shape over the diagonal, testing a column the same way.
		r.drawPolygon(ys, xs, true, 0x0000FF, -1);
		assertEquals(0x0000FF, rgb(img, 35, 88));
	}
}
