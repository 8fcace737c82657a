import static org.junit.Assert.*;

import org.junit.Test;

public class TextEditorTest
{
	static TextEditor keys(TextEditor e, int... codes)
	{
		for (int code : codes)
			e.handleKey(code);
		return e;
	}

	@Test
	public void lettersByMultiTap() throws Exception
	{
		// The bound here is 10 characters and 22 is the clear key.
		TextEditor e = keys(new TextEditor(2, 10, 22), '4', '4');
		assertEquals("h", e.getText());
		assertTrue(e.isSelecting());
		assertEquals(1, e.cursor);
		// another key commits; the key's characters wrap round
		keys(e, '2', '2', '2', '2', '2', '0');
		assertEquals("ha ", e.getText());
		assertEquals(3, e.cursor);
		// the open letter commits 1 s after the key's release
		keys(e, '7');
		Thread.sleep(700);
		e.handleKeyRepeat('7');
		Thread.sleep(500);
		keys(e, '7');
		assertEquals("ha q", e.getText());
		Thread.sleep(1100);
		assertFalse(e.isSelecting());
		keys(e, '7');
		assertEquals("ha qp", e.getText());
	}

	@Test
	public void digitsBoundAndClear()
	{
		// Bound 3 with digits: '9' is refused, and digits commit at once.
		TextEditor e = keys(new TextEditor(0, 3, 22), '1', '1', '5', '9');
		assertEquals("115", e.getText());
		assertFalse(e.isSelecting());
		keys(e, 22);
		assertEquals("11", e.getText());
		assertEquals(2, e.cursor);
		// The third clear meets an empty text and leaves it empty.
		keys(e, 22, 22, 22, '3');
		assertEquals("3", e.getText());
		// letters: at the bound the open letter still steps; clear closes it; a new letter is refused
		e = keys(new TextEditor(2, 2, 22), '2', '3', '3');
		assertEquals("ae", e.getText());
		keys(e, 22, '3');
		assertEquals("ad", e.getText());
		keys(e, '4');
		assertEquals("ad", e.getText());
	}
}
