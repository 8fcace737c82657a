/*
 * Checks that ImageEncoder writes a 3x2 image as an uncompressed 24-bit BMP, byte for byte, both
 * as a returned stream and into a given DataOutputStream; the expected bytes are built in
 * little-endian order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ImageEncoderTest
{
	/** A 3x2 image: red, green, blue over white, black, 0x123456. */
	static Image image()
	{
		Image img = Image.createImage(3, 2);
		Graphics g = img.getGraphics();
		int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x000000, 0x123456};
		for (int i = 0; i < 6; i++)
		{
			g.setColor(colors[i]);
			g.fillRect(i % 3, i / 3, 1, 1);
		}
		return img;
	}

	@Test
	public void bmp24BottomUpPadded() throws Exception
	{
		new Emu();
		Image img = image();
		// 78 = 14-byte file header + 40-byte info header + 2 rows of 12 bytes (3 pixels × 3 bytes
		// = 9, padded to a multiple of 4).
		ByteBuffer b = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(78).putInt(0).putInt(54);
		b.putInt(40).putInt(3).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(24).put(new byte[16]);
		// rows bottom-up, B G R, each row padded from 9 to 12 bytes
		b.put(new byte[] {-1, -1, -1, 0, 0, 0, 0x56, 0x34, 0x12, 0, 0, 0});
		b.put(new byte[] {0, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0, 0});
		assertArrayEquals(b.array(), ImageEncoder.encode(img).toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageEncoder.encode(img, new DataOutputStream(out));
		assertArrayEquals(b.array(), out.toByteArray());
	}
}
