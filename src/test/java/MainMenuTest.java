/*
 * Drives the emulated MIDlet's main menu: Help and About open ScrollBox popups that fire closes,
 * and Exit asks in an OptionMenu before ending. A second test opens Help from the editor's menu
 * and checks that closing it returns to the same items.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void menuHelpAboutAndExit() throws Exception
	{
		Emu emu = new Emu();
		emu.start();
		List<String> menu = emu.mainMenu();
		// New, Help, About, Exit from txt.stg
		assertEquals(Arrays.asList(emu.text(0, 15), emu.text(0, 9), emu.text(0, 8), emu.text(0, 10)), menu);
		emu.choose(emu.text(0, 9));
		Object help = emu.waitTop("ScrollBox");
		assertEquals(emu.text(0, 9), Emu.get(help, "caption"));
		emu.key(Emu.FIRE);
		emu.choose(emu.text(0, 8));
		String about = (String) Emu.get(emu.waitTop("ScrollBox"), "bodyText");
		// ~ separates lines in these texts, so the About body starts with a version line.
		assertTrue(about, about.startsWith("V.1.0.0~"));
		emu.key(Emu.FIRE);
		// Exit asks first: No returns to the menu, Yes ends the MIDlet
		emu.choose(emu.text(0, 10));
		assertEquals(emu.text(0, 4), Emu.get(emu.waitTop("OptionMenu"), "caption"));
		emu.choose(emu.text(0, 6));
		emu.choose(emu.text(0, 10));
		emu.choose(emu.text(0, 5));
		assertTrue(emu.ended());
	}

	@Test
	public void editorHelpReturnsToTheMenu() throws Exception
	{
		Emu emu = new Emu();
		emu.start();
		emu.newAvatar();
		emu.key(Emu.SOFT_LEFT);
		List<String> menu = emu.mainMenu(); // the editor's menu
		emu.choose(emu.text(0, 9));
		Object help = emu.waitTop("ScrollBox");
		assertEquals(emu.text(0, 9), Emu.get(help, "caption"));
		// body() upper-cases the text and turns ~ into spaces, so line breaks are ignored on both
		// sides.
		assertEquals(emu.text(0, 12).replace('~', ' '), GalleryTest.body(help));
		emu.key(Emu.FIRE);
		assertEquals(menu, emu.mainMenu());
	}
}
