// keypad text entry; in letter mode repeated presses of a key step through its characters (multi-tap),
// a different key or a pause of 1 s commits the letter; the caret stays at the end of the text

public final class TextEditor
{
	private static final String[]	KEYS= {" 0", ".@-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	public int				cursor;
	private StringBuffer	text= new StringBuffer();
	private int				mode;
	private int				maxChars;
	private int				clearKey;
	private int				lastKey= -1;	// key of the open letter, -1 if none
	private int				tap;
	private long			time;

	public TextEditor(int mode, int maxChars, int clearKey)
	{
		this.mode= mode;
		this.maxChars= maxChars;
		this.clearKey= clearKey;
	}

	public final boolean isSelecting()
	{
		// A letter left open for more than 1 s ends here, so the next press of that key starts a
		// new letter.
		if( System.currentTimeMillis() - time > 1000 )
			lastKey= -1;
		return lastKey >= 0;
	}

	public final void handleKey(int code)
	{
		if( code == clearKey )
		{
			// On empty text nothing is removed, but any open letter is still ended.
			if( cursor > 0 )
				text.setLength(--cursor);
			lastKey= -1;
		}
		else if( code >= 48 && code <= 57 )
		{
			// Mode 0 enters the digit itself. Other modes cycle through the key's characters,
			// ending with the digit.
			String keys= mode == 0 ? String.valueOf((char)code) : KEYS[code - 48];
			// The same key within 1 s replaces the last character, wrapping around. Pressing 2
			// four times gives a, b, c, 2.
			if( code == lastKey && isSelecting() )
				text.setCharAt(cursor - 1, keys.charAt(tap= (tap + 1) % keys.length()));
			else if( cursor < maxChars )
			{
				text.append(keys.charAt(tap= 0));
				cursor++;
				// In mode 0 no letter stays open, so every press adds a character.
				lastKey= mode == 0 ? -1 : code;
			}
			else
				lastKey= -1;
			// The time is updated even when the text is full.
			time= System.currentTimeMillis();
		}
	}

	// key released: the open letter times out 1 s after the release
	public final void handleKeyRepeat(int code)
	{
		// The code is ignored; only the time is reset.
		time= System.currentTimeMillis();
	}

	public final void clear()
	{
		setText("");
	}

	public final void setText(String s)
	{
		text= new StringBuffer(s);
		cursor= s.length();
		lastKey= -1;
	}

	public final String getText()
	{
		return text.toString();
	}
}
