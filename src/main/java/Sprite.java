import java.io.DataInputStream;

/*
 * A vector set (.vgg), big-endian as DataInputStream reads it:
 * short itemCount; per item:
 *   short numberedPointCount, (short x, short y) each;
 *   short namedPointCount, (UTF name, short x, short y) each;
 *   short colourCount, (UTF name, int rgb) each;
 *   short shapeCount, per shape: byte type (0 polygon, 1 cubic Bezier 3n+1 points), boolean closed,
 *     short fillColourIndex, short strokeColourIndex (-1 none), short pointCount, (short x, short y) each.
 */
public final class Sprite
{
	public int count;
	private Skin[] items;

	public Sprite(DataInputStream in) throws Exception
	{
		// Items are read back to back from one stream.
		items = new Skin[count = in.readShort()];
		for (int i = 0; i < count; i++)
			items[i] = new Skin(in);
		// The stream is closed here, after the last item is read.
		in.close();
	}

	public final Skin getFrame(int index)
	{
		return items[index];
	}
}
