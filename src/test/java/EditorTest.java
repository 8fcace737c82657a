import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

public class EditorTest
{
	Emu emu;
	Object editor;
	int[][] params;
	long scale;

	@Test
	public void skinScalesRotatesAndMirrors() throws Exception
	{
		Skin k = load("head").getFrame(1);
		SkinPoint c = k.getFrame(2), p = k.getFrame(1);
		// A fresh skin has centre 0 and angle 0, so scaling just multiplies each coordinate.
		int cx = 2 * c.offsetX, cy = 3 * c.offsetY, px = 2 * p.offsetX, py = 3 * p.offsetY;
		k.setScaleX(2 << 16);
		k.setScaleY(3 << 16);
		assertArrayEquals(new int[] { cx, cy, px, py }, new int[] { c.offsetX, c.offsetY, p.offsetX, p.offsetY });
		// a quarter turn about c (given in scaled coordinates): c stays, p turns about it
		k.rotate(cx, cy, 90);
		// With y pointing down, a quarter turn maps the offset (dx, dy) to (-dy, dx). A point 2 px
		// right of c ends 2 px below it.
		int rx = cx - (py - cy), ry = cy + (px - cx);
		assertArrayEquals(new int[] { cx, cy, rx, ry }, new int[] { c.offsetX, c.offsetY, p.offsetX, p.offsetY });
		// mirrored about x = 10; a second call or apply() restores; apply() unmirrored changes nothing
		k.toggleMirror(10);
		// A mirror about x = 10 maps x to 20 - x.
		assertArrayEquals(new int[] { 20 - rx, ry }, new int[] { p.offsetX, p.offsetY });
		k.toggleMirror(10);
		assertEquals(rx, p.offsetX);
		k.toggleMirror(10);
		// clearMirror undoes an active mirror.
		k.clearMirror();
		assertEquals(rx, p.offsetX);
		// When not mirrored, clearMirror leaves the points alone.
		k.clearMirror();
		assertEquals(rx, p.offsetX);
	}

	@Test
	public void editorDrawsAvatarAndToolsChangeIt() throws Exception
	{
		emu = new Emu();
		emu.start();
		editor = emu.newAvatar();
		params = (int[][]) emu.statics("AvatarRenderer", "params");
		int[] colors = (int[]) emu.statics("AvatarRenderer", "colors");
		Object r = emu.statics("PuzzleEditor", "currentBoard");
		// The board's scale is used as a 16.16 factor in shown.
		scale = (Integer) Emu.get(r, "scale");
		// the default avatar: background item 1, body item 2 in shirt colour, head item 1 in skin colour;
		// the body's point 1 on the board's bottom centre, the head's point 8 (chin) on the body's point 0 (neck)
		assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, params[0]);
		Skin body = shown("body", 0), bg = load("background").getFrame(1);
		int x = (Integer) Emu.get(r, "originX"), y = (Integer) Emu.get(r, "originY");
		// The head's chin goes where the body's neck falls when body point 1 sits at (x, y).
		int nx = x + body.getFrame(0).offsetX - body.getFrame(1).offsetX, ny = y + body.getFrame(0).offsetY - body.getFrame(1).offsetY;
		int bgColor = ((SkinColor[]) Emu.get(bg, "colors"))[0].color;
		// The last check reads the pixel 3 px in from the left and 3 px below the bottom bar
		// height.
		Emu.waitFor("default avatar", () -> drawn(body, 1, x, y, colors[15]) && drawn(shown("head", 1), 8, nx, ny, colors[0])
			&& (emu.screen().getRGB(3, 3 + (Integer) Emu.get(editor, "bottomBarHeight")) & 0xFFFFFF) == bgColor);
		// the hair's second colour is a shade of its first
		assertEquals(GameUtils.adjustBrightness(colors[4], -50), colors[5]);
		// left picks the head, down its next variant, drawn when the keys pause
		emu.key(Emu.LEFT);
		Emu.waitFor("head picked", () -> (Integer) Emu.get(Emu.get(editor, "pieceSelector"), "selectedIndex") == 1);
		emu.key(Emu.DOWN);
		Emu.waitFor("head variant 2", () -> params[0][1] == 2 && drawn(shown("head", 1), 8, nx, ny, colors[0]));
		// select opens the head's tools, select again the first one (move); right moves the head
		emu.key(Emu.FIRE);
		Emu.waitFor("tools", () -> (Integer) Emu.get(editor, "subPhase") == 1);
		// Gives the tool panel time to settle before the board is captured.
		Thread.sleep(300);
		int[] before = board();
		emu.key(Emu.FIRE);
		Emu.waitFor("move", () -> (Integer) Emu.get(editor, "subPhase") == 5);
		emu.key(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
		// Four right presses shift the head 4 px.
		Emu.waitFor("head moved", () -> params[5][1] == 4 && drawn(shown("head", 1), 8, nx + 4, ny, colors[0]));
		// the left soft key undoes the open tool's change
		emu.key(Emu.SOFT_LEFT);
		Emu.waitFor("move undone", () -> params[5][1] == 0 && Arrays.equals(before, board()));
	}

	@Test
	public void colourToolStartsOnThePartsOwnColour() throws Exception
	{
		emu = new Emu();
		emu.start();
		editor = emu.newAvatar();
		params = (int[][]) emu.statics("AvatarRenderer", "params");
		// the brows' first variant and its colour tool (the seventh): the next colour; opened again it starts on that colour, not the hair's
		step("pieceSelector", Emu.LEFT, 3);
		emu.key(Emu.DOWN);
		Emu.waitFor("brows", () -> params[0][3] == 1);
		emu.key(Emu.FIRE);
		Emu.waitFor("tools", () -> (Integer) Emu.get(editor, "subPhase") == 1);
		step("toolPanel", Emu.RIGHT, 6);
		emu.key(Emu.FIRE);
		Emu.waitFor("colours", () -> (Integer) Emu.get(editor, "subPhase") == 8);
		int first = selectedColour();
		emu.key(Emu.RIGHT, Emu.FIRE);
		Emu.waitFor("colour applied", () -> (Integer) Emu.get(editor, "subPhase") == 1);
		step("toolPanel", Emu.RIGHT, 6);
		emu.key(Emu.FIRE);
		Emu.waitFor("colours again", () -> (Integer) Emu.get(editor, "subPhase") == 8);
		assertEquals(first + 1, selectedColour());
	}

	/** a key a step at a time, each once the panel is still, until the panel's selection is at */
	void step(String panel, int key, int at) throws Exception
	{
		Object grid = Emu.get(editor, panel);
		Callable<Boolean> still = () -> (Integer) Emu.get(grid, "state") == 0;
		// The panel must be still both before each key and before its index is read.
		for (Emu.waitFor(panel, still); (Integer) grid.getClass().getMethod("getSelectedIndex").invoke(grid) != at; Emu.waitFor(panel, still))
			emu.key(key);
	}

	/** the colour tool's palette cell */
	int selectedColour() throws Exception
	{
		Object grid = Emu.get(editor, "numberPanel");
		return (Integer) grid.getClass().getMethod("getSelectedIndex").invoke(grid);
	}

	static Sprite load(String name) throws Exception
	{
		return new Sprite(new DataInputStream(new FileInputStream("src/main/resources/" + name + ".vgg")));
	}

	/** the variant shown of a part (name.vgg), scaled as layoutParts scales it */
	Skin shown(String name, int part) throws Exception
	{
		int[][] p = params;
		Skin k = load(name).getFrame(p[0][part]);
		// Width uses params rows 1, 2 and 3, height rows 1, 2 and 4. scale is a long, so the
		// product is computed in long before the shift.
		k.setScale((int) ((p[1][part] + p[2][part] + p[3][part]) * scale >> 16), (int) ((p[1][part] + p[2][part] + p[4][part]) * scale >> 16));
		return k;
	}

	/** whether k, drawn with its point `anchor` at (x, y), fills most of its box on screen in rgb and nothing just around it */
	boolean drawn(Skin k, int anchor, int x, int y, int rgb) throws Exception
	{
		int dx = x - k.getFrame(anchor).offsetX, dy = y - k.getFrame(anchor).offsetY;
		short[][] xs = (short[][]) Emu.get(k, "shapeX"), ys = (short[][]) Emu.get(k, "shapeY");
		// The seeds assume every coordinate lies between -999 and 999.
		int x0 = 999, y0 = 999, x1 = -999, y1 = -999;
		for (int s = 2; s < xs.length; s++)
			for (int i = 0; i < xs[s].length; i++)
			{
				x0 = Math.min(x0, xs[s][i] + dx);
				x1 = Math.max(x1, xs[s][i] + dx);
				y0 = Math.min(y0, ys[s][i] + dy);
				y1 = Math.max(y1, ys[s][i] + dy);
			}
		int in = 0, around = 0;
		// The 3 px margin around the box must hold none of the colour.
		for (int i = x0 - 3; i <= x1 + 3; i++)
			for (int j = y0 - 3; j <= y1 + 3; j++)
				if ((emu.screen().getRGB(i, j) & 0xFFFFFF) == rgb)
					if (i >= x0 && i <= x1 && j >= y0 && j <= y1)
						in++;
					else
						around++;
		// More than 70% of the box area is needed: a 10 by 20 box needs over 140 pixels.
		return around == 0 && in > (x1 - x0) * (y1 - y0) * 7 / 10;
	}

	/** the board's pixels */
	int[] board() throws Exception
	{
		int w = (Integer) Emu.get(editor, "boardWidth"), h = (Integer) Emu.get(editor, "gridHeight2");
		return emu.screen().getRGB(1, (Integer) Emu.get(editor, "bottomBarHeight"), w, h, null, 0, w);
	}
}
