/*
 * Builds one vector item from a stream: two point sets that serve as marks, a named colour table
 * and shapes that index into it. Every transform setter stores its parameters and calls update,
 * which recomputes all positions from the unchanged source points. Mark positions are written into
 * the same SkinPoint objects each time, so references taken from getFrame or getAnchor follow
 * later transforms. The draw methods hand the precomputed shape coordinates to PolygonRenderer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// one item of a Sprite: points, colours and shapes, scaled, then rotated, then mirrored
public final class Skin
{
	// point sets, x and y interleaved: 0 numbered points, 1 named points, 2.. shapes
	private short[][] points;
	/**
	 * Transformed shape coordinates, one array per shape index; slots 0 and 1 stay null.
	 */
	private short[][] shapeX;
	private short[][] shapeY;
	/**
	 * Live positions of the two mark sets; index 0 numbered, 1 named.
	 */
	private SkinPoint[][] marks;
	private String[] markNames;
	private String[] colorNames;
	private SkinColor[] colors;
	private byte[] types;
	private boolean[] closed;
	private short[] fills;
	private short[] strokes;
	/**
	 * Fixed point with 16 fractional bits, so 65536 is a factor of 1.0.
	 */
	private int scaleX = 65536;
	private int scaleY = 65536;
	private int angle;
	private double centerX;
	private double centerY;
	private boolean mirrored;
	private int mirrorX;

	Skin(DataInputStream in) throws IOException
	{
		short[] numbered = readPoints(in, false);
		short[] named = readPoints(in, true);
		int n = in.readShort();
		colorNames = new String[n];
		colors = new SkinColor[n];
		for (int i = 0; i < n; i++)
		{
			colorNames[i] = in.readUTF();
			(colors[i] = new SkinColor()).color = in.readInt();
		}
		// The two extra slots hold the mark sets, so the shapes start at index 2.
		n = in.readShort() + 2;
		points = new short[n][];
		shapeX = new short[n][];
		shapeY = new short[n][];
		types = new byte[n];
		closed = new boolean[n];
		fills = new short[n];
		strokes = new short[n];
		points[0] = numbered;
		points[1] = named;
		for (int s = 2; s < n; s++)
		{
			types[s] = in.readByte();
			closed[s] = in.readBoolean();
			fills[s] = in.readShort();
			strokes[s] = in.readShort();
			points[s] = readPoints(in, false);
			shapeX[s] = new short[points[s].length / 2];
			shapeY[s] = new short[points[s].length / 2];
		}
		// The SkinPoint objects are made once here and only updated afterwards, which keeps
		// handed-out references valid.
		marks = new SkinPoint[2][];
		for (int s = 0; s < 2; s++)
		{
			marks[s] = new SkinPoint[points[s].length / 2];
			for (int i = 0; i < marks[s].length; i++)
				marks[s][i] = new SkinPoint();
		}
		update();
	}

	private short[] readPoints(DataInputStream in, boolean named) throws IOException
	{
		int n = in.readShort();
		short[] p = new short[2 * n];
		if (named)
			markNames = new String[n];
		for (int i = 0; i < n; i++)
		{
			if (named)
				markNames[i] = in.readUTF();
			p[2 * i] = in.readShort();
			p[2 * i + 1] = in.readShort();
		}
		return p;
	}

	/**
	 * Searches from the end, so with duplicate names the last entry wins; -1 when absent.
	 */
	private static int find(String[] names, String name)
	{
		for (int i = names.length; --i >= 0; )
			if (names[i].equals(name))
				return i;
		return -1;
	}

	// recomputes the current positions of all points
	private void update()
	{
		double sx = scaleX / 65536.0;
		double sy = scaleY / 65536.0;
		double a = Math.toRadians(angle);
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		for (int s = 0; s < points.length; s++)
		{
			short[] p = points[s];
			for (int i = 0; i < p.length / 2; i++)
			{
				// The centre is in unscaled units, so centerX * sx is the scaled centre; for
				// example scale 2, centre x 5, point (6, 0) at 90 degrees gives dx 2 and (10, 2).
				double dx = (p[2 * i] - centerX) * sx;
				double dy = (p[2 * i + 1] - centerY) * sy;
				int x = (int)Math.floor(centerX * sx + dx * cos - dy * sin + 0.5);
				int y = (int)Math.floor(centerY * sy + dx * sin + dy * cos + 0.5);
				if (mirrored)
					x = 2 * mirrorX - x;
				if (s < 2)
				{
					marks[s][i].offsetX = x;
					marks[s][i].offsetY = y;
				}
				else
				{
					shapeX[s][i] = (short)x;
					shapeY[s][i] = (short)y;
				}
			}
		}
	}

	public final SkinPoint getFrame(int i)
	{
		return marks[0][i];
	}

	public final SkinPoint getAnchor(String name)
	{
		int i = find(markNames, name);
		return i < 0 ? null : marks[1][i];
	}

	public final SkinColor getLayer(String name)
	{
		int i = find(colorNames, name);
		return i < 0 ? null : colors[i];
	}

	public final void setPalette(String name, int rgb)
	{
		SkinColor c = getLayer(name);
		if (c != null)
			c.color = rgb;
	}

	public final void setScaleX(int scale)
	{
		setScale(scale, scaleY);
	}

	public final void setScaleY(int scale)
	{
		setScale(scaleX, scale);
	}

	public final void setScale(int sx, int sy)
	{
		scaleX = sx;
		scaleY = sy;
		update();
	}

	public final void resetTransform()
	{
		// The rotation centre and the mirror state are kept.
		angle = 0;
		setScale(65536, 65536);
	}

	// rotation about (x, y) in current coordinates; the centre is kept in unscaled units
	public final void rotate(int x, int y, int degrees)
	{
		// Dividing by the scale keeps the pivot fixed on screen: x 20 at scale 2 stores 10, and
		// update multiplies it back to 20.
		centerX = x * 65536.0 / scaleX;
		centerY = y * 65536.0 / scaleY;
		angle = degrees;
		update();
	}

	// toggles a mirror about the vertical line at x
	public final void toggleMirror(int x)
	{
		mirrored = !mirrored;
		mirrorX = x;
		update();
	}

	public final void clearMirror()
	{
		// toggleMirror(0) only flips mirrored back to false; mirrorX is unused while unmirrored.
		if (mirrored)
			toggleMirror(0);
	}

	public final void draw(Graphics g, int x, int y, SkinPoint p)
	{
		// Places mark p at (x, y).
		draw(g, x - p.offsetX, y - p.offsetY);
	}

	public final void draw(Graphics g, int x, int y)
	{
		PolygonRenderer r = new PolygonRenderer(g);
		for (int s = 2; s < points.length; s++)
		{
			short[] xs = shapeX[s];
			short[] ys = shapeY[s];
			// Shifts the cached coordinates in place for drawing and undoes the shift below, so
			// they stay relative to the item.
			move(xs, x);
			move(ys, y);
			// A negative colour index passes -1 to the renderer.
			int fill = fills[s] < 0 ? -1 : colors[fills[s]].color;
			int stroke = strokes[s] < 0 ? -1 : colors[strokes[s]].color;
			if (types[s] == 0)
				r.drawPolygon(xs, ys, closed[s], fill, stroke);
			else
				r.drawBezier(xs, ys, closed[s], fill, stroke);
			move(xs, -x);
			move(ys, -y);
		}
	}

	private static void move(short[] a, int d)
	{
		for (int i = a.length; --i >= 0; )
			a[i] += d;
	}
}
