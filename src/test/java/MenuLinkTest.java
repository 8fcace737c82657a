import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MenuLinkTest
{
	@Test
	public void jadLinkAsksThenRequestsTheUrl() throws Exception
	{
		Emu emu = new Emu("0-Menu: Visit", "0-Message: Open the site?", "0-URL: http://127.0.0.1:1/x");
		emu.start();
		List<String> menu = emu.mainMenu();
		// the link goes before Exit
		assertEquals(Arrays.asList(emu.text(0, 15), emu.text(0, 9), emu.text(0, 8), "VISIT", emu.text(0, 10)), menu);
		emu.choose("VISIT");
		assertEquals("OPEN THE SITE?", Emu.get(emu.waitTop("OptionMenu"), "caption"));
		assertTrue(emu.platformRequests.isEmpty());
		emu.choose(emu.text(0, 5));
		Emu.waitFor("the request", () -> !emu.platformRequests.isEmpty());
		assertEquals(Arrays.asList("http://127.0.0.1:1/x"), emu.platformRequests);
	}
}
