import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Test;

public class UploadTest
{
	/** Upload from the gallery's menu: the terms, then the e-mail prompt. */
	static void upload(Emu emu) throws Exception
	{
		emu.choose(emu.text(0, 21));
		emu.waitTop("ScrollBox");
		emu.key(Emu.FIRE);
		emu.waitTop("TextInput");
	}

	static String message(Emu emu) throws Exception
	{
		String text = (String) Emu.get(emu.waitTop("ScrollBox"), "bodyText");
		emu.key(Emu.FIRE);
		return text;
	}

	@Test
	public void uploadsInChunksAfterTheChecks() throws Exception
	{
		int port;
		// A free port found by binding port 0; the socket closes before the upload server binds it
		// later.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// the build's Uploads-URL, on the port of this test's own server
		Emu emu = new Emu("Uploads-URL: " + Emu.jad().split("Uploads-URL: ")[1].split("\\s")[0].replaceFirst(":\\d+/", ":" + port + "/"));
		emu.start();
		emu.mainMenu();
		// one saved avatar "AD", stored through the MIDlet's own code; the next main menu reloads it
		Class<?> game = emu.cls("Game");
		// One-avatar arrays typed int[][][] and int[][] to match the Game fields.
		Object grids = Array.newInstance(int[][].class, 1), rows = Array.newInstance(int[].class, 1);
		Array.set(grids, 0, game.getMethod("createDefaultParams").invoke(null));
		Array.set(rows, 0, game.getMethod("createDefaultColors").invoke(null));
		game.getField("savedParams").set(null, grids);
		game.getField("savedColors").set(null, rows);
		game.getField("savedNames").set(null, new String[] {"AD"});
		game.getMethod("saveGallery").invoke(null);
		// Passing through Help returns to a fresh main menu, which shows Gallery.
		emu.choose(emu.text(0, 9));
		message(emu);
		emu.choose(emu.text(0, 17));
		emu.waitScreen("LevelSelectScreen", 0);
		emu.key(Emu.FIRE);
		// no server yet: an e-mail without '.' is asked again, then the connection fails
		upload(emu);
		emu.key('2', '1', '1', '2', Emu.FIRE);
		assertEquals(emu.text(1, 24), message(emu));
		emu.waitTop("TextInput");
		emu.key('2', '1', '1', '2', '2', '1', '2', '2', '2', Emu.FIRE);
		emu.waitTop("TextInput");
		emu.key('2', Emu.FIRE);
		// Text 12 reports the failed connection; nothing listens on the port yet.
		assertEquals(emu.text(1, 12), message(emu));
		// with the server (code A): the e-mail is kept, a wrong code is asked again, then all chunks go
		File folder = Files.createTempDirectory("uploads").toFile();
		upload.UploadServer.main(new String[] {"" + port, folder.getPath(), "A"});
		upload(emu);
		// FIRE accepts the e-mail kept from the last attempt.
		emu.key(Emu.FIRE);
		emu.waitTop("TextInput");
		emu.key('3', Emu.FIRE);
		// Text 25 answers the wrong code, after which the code is asked again.
		assertEquals(emu.text(1, 25), message(emu));
		emu.waitTop("TextInput");
		emu.key('2', Emu.FIRE);
		assertEquals(emu.text(1, 9), message(emu));
		byte[] bmp = Files.readAllBytes(new File(folder, "AD.bmp").toPath());
		ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		// 0x4D42 is "BM" read little-endian; the file size sits at offset 2, width at 18, height
		// at 22.
		assertEquals(0x4D42, header.getShort(0));
		assertEquals(bmp.length, header.getInt(2));
		// Over 2000 bytes, so the upload took more than one 2000-byte chunk.
		assertTrue(bmp.length > 2000);
		Object buffer = emu.statics("AvatarRenderer", "buffer");
		assertEquals(buffer.getClass().getMethod("getWidth").invoke(buffer), header.getInt(18));
		assertEquals(buffer.getClass().getMethod("getHeight").invoke(buffer), header.getInt(22));
	}
}
