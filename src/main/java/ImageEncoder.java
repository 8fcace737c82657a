import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// 24-bit uncompressed BMP: BITMAPINFOHEADER, bottom-up rows padded to 4 bytes

public final class ImageEncoder
{
	public static ByteArrayOutputStream encode(Image img) throws Exception
	{
		int w= img.getWidth();
		int h= img.getHeight();
		// Each row is rounded up to a multiple of 4 bytes. For example, w = 5 gives 15 bytes,
		// padded to 16.
		int row= (w * 3 + 3) & ~3;
		int size= 54 + row * h;
		int[] px= new int[w];
		ByteArrayOutputStream out= new ByteArrayOutputStream(size);
		put(out, 0x4D42, 2);		// "BM"
		put(out, size, 4);
		put(out, 0, 4);
		put(out, 54, 4);			// pixel data offset
		put(out, 40, 4);			// info header size
		put(out, w, 4);
		put(out, h, 4);
		put(out, 1, 2);				// planes
		put(out, 24, 2);			// bits per pixel
		put(out, 0, 4);				// no compression
		put(out, row * h, 4);
		put(out, 0, 16);			// resolution, palette
		// BMP rows are stored bottom-up, so the last image row is written first.
		for(int y= h; --y >= 0;)
		{
			img.getRGB(px, 0, w, 0, y, w, 1);
			for(int x= 0; x < w; x++)
				put(out, px[x], 3);		// B, G, R
			// Pads each row with 0 to 3 zero bytes.
			put(out, 0, row - w * 3);
		}
		return out;
	}

	public static void encode(Image img, DataOutputStream out) throws Exception
	{
		// The whole image is built in memory before any of it is written.
		out.write(encode(img).toByteArray());
		out.flush();
	}

	// n bytes of v, little-endian (v must be 0 when n > 4)
	private static void put(ByteArrayOutputStream out, int v, int n)
	{
		for(int i= 0; i < n; i++)
			out.write(v >> (i * 8));
	}
}
