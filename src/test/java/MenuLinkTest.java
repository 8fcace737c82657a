import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MenuLinkTest
{
	@Test
	public void jadLinkAsksThenRequestsTheUrl() throws Exception
	{
		// the entry is text 21 of txt.stg's group 0, the message encoded, the URL another JAD key's value
		Emu emu = new Emu("0-Menu: str:21", "0-Message: enc:" + MenuConfig.encode("Open the site?"), "0-URL: ref:Site-URL",
			"Site-URL: http://127.0.0.1:1/x");
		emu.start();
		List<String> menu = emu.mainMenu();
		// the link goes before Exit
		assertEquals(Arrays.asList(emu.text(0, 15), emu.text(0, 9), emu.text(0, 8), emu.text(0, 21), emu.text(0, 10)), menu);
		emu.choose(emu.text(0, 21));
		assertEquals("OPEN THE SITE?", Emu.get(emu.waitTop("OptionMenu"), "caption"));
		// Nothing is requested before Yes.
		assertTrue(emu.platformRequests.isEmpty());
		emu.choose(emu.text(0, 5));
		// The request comes later, so it is polled; only the URL passed on is checked.
		Emu.waitFor("the request", () -> !emu.platformRequests.isEmpty());
		assertEquals(Arrays.asList("http://127.0.0.1:1/x"), emu.platformRequests);
	}
}
