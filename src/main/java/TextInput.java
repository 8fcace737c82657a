/*
 * Builds a modal text entry panel. The constructor wraps the prompt to four fifths of the screen,
 * sizes the box from the prompt and maxChars, centres it with its bottom at Game.ACTIONS_Y, and
 * creates a TextEditor. onEnter plays the open transition and repaints every 100 ms until onKey
 * sees 20 (keep the text) or 21/99 (result null), then plays the close. Other keys go to the
 * editor. onPaint draws the prompt, a rounded field and the text with a blinking cursor while
 * state is 2.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput extends AnimatedPanel
{
	private TextEditor editor;
	private String result;
	private String prompt;
	private int promptHeight;
	private int spacing;
	private int frameCount;
	private boolean done;
	
	public TextInput(String promptText, int maxChars, int mode) throws Exception
	{
		busy = true;
		
		loadBorderImages();
		loadMetrics();
		
		TextUtil.resetStyle();				// init textUtil font
		TextUtil.applyFont(Constants.fontNames[0]);
		
		prompt = TextUtil.wrapText(promptText, (MainCanvas.clipWidth * 4) / 5);
		promptHeight = TextUtil.textHeight(prompt);
		spacing = TextUtil.lineHeight() * 2 / 3;
		
		// width
		contentWidth = Math.max( TextUtil.stringWidth(prompt), Math.min(TextUtil.charWidth('M') * maxChars, (MainCanvas.clipWidth * 4) / 5)); // no wider than the prompt's wrap width
		// Adds one space width of margin on each side.
		contentWidth += TextUtil.charWidth(' ')*2;
		// height
		contentHeight = TextUtil.textHeight(prompt) + TextUtil.lineHeight();
		contentHeight += spacing * 3;
		
		width = contentWidth + topBorder + bottomBorder + captionHeight;
		height = contentHeight + leftBorder + rightBorder + icons.frameHeight(0);
		
		// moveTo centres the box and puts its bottom at ACTIONS_Y: on a 240-wide screen, a
		// 180-wide box starts at x 30. contentWidth is widened by half an icon frame after layout.
		layout(MainCanvas.centerX, Game.ACTIONS_Y, width, height);
		contentWidth += icons.frameWidth(5) / 2;
		moveTo((MainCanvas.clipWidth - width) >> 1, Game.ACTIONS_Y - height);
		
		leftKeyIcon = 0;
		centerKeyIcon = 2;
		rightKeyIcon = 3;
		
		try
		{
			// mode 1 selects editor mode 0, and any other mode selects 2.
			editor = new TextEditor( (mode == 1) ? 0 : 2, maxChars, 22);
		}
		catch (Exception e)
		{
			MainCanvas.showMessage("Error " + e.toString(), 2000);
		}
		editor.clear();
		
		// onEnter runs its loop only when state is 2.
		state = 2;
	}
	
	public final String getText()
	{
		// Uppercased, or null after a cancel or before any entry.
		return (result != null) ? result.toUpperCase() : result;
	}
	
	public final void setText(String description)
	{
		if(description != null && !description.equals(""))
			editor.setText(description);
		else
			editor.clear();
	}

	public final void onEnter() throws Exception
	{
		// In any other state it only clears busy.
		if( state == 2 )
		{
			state = 1;
			busy = true;

			playOpen();
			
			state = 2;
			result= null;
			done= false;
			
			while (!done) 
			{
				FrameDelay.markTime();
				// Drives the cursor blink: drawn on 3 of every 5 frames, about 300 ms on and 200
				// ms off.
				frameCount++;
				refreshDisplay();
				FrameDelay.delay(100);
			}
			
			state = 3;
			playClose();
			state = 2;
		}
		busy = false;
	}
	
	public final void onPaint(Graphics g) throws Exception
	{
		// A pending splash screen replaces the whole panel.
		if(Game.splashScreenPending) 
			GameUtils.drawSplashScreen(g);
		else
		{
			super.paintTransition(g);
			if( state == 2 ) 
			{
				TextUtil.applyFont(Constants.fontNames[0]);
				g.setColor(0xffffff);
				// The field starts 2 pixels above the text line and is one line plus 4 pixels
				// tall.
				g.fillRoundRect(right + 2, (bottom + promptHeight + 2 * spacing - 2), contentWidth - 4, TextUtil.lineHeight() + 4, 4, 4);
				g.setColor(0x000000);
				g.drawRoundRect(right + 2, (bottom + promptHeight + 2 * spacing - 2), contentWidth - 4, TextUtil.lineHeight() + 4, 4, 4);
				
				TextUtil.drawText(g, MainCanvas.centerX, (bottom + spacing), -16777199, prompt);
				
				paintEditField(g);
				paintSoftKeys(g);
				paintFooter(g);
			}
		}
	}
	
	private void paintEditField(Graphics g) throws Exception
	{
		String text = editor.getText();
		if ( text != null)
		{
			text = TextUtil.format(editor.getText().toUpperCase());
		}
		int cursor = editor.cursor;
		int textxpos = MainCanvas.centerX;
		int fontHeight = TextUtil.lineHeight();
		int ypos = bottom + promptHeight + 2 * spacing;
		
		if ( text != null)
		{
			// The text is centred on centerX, so the cursor sits at its left edge plus the width
			// before the cursor: width 60, prefix 20 and centre 120 give 110.
			textxpos = textxpos - TextUtil.stringWidth(text) / 2 + TextUtil.stringWidth(text.substring(0, cursor));
			
			TextUtil.drawText(g, MainCanvas.centerX, ypos, -16777199, text);
		}
	
		// blinking cursor
		if (frameCount % 5 < 3)
		{
			g.setColor(0x000000);
			if (editor.isSelecting())
			{
				// While selecting, the character before the cursor is underlined instead of a bar
				// being drawn.
				int textwidth = TextUtil.charWidth(text.charAt(cursor - 1));
				g.fillRect(textxpos - textwidth, ypos + fontHeight, textwidth, 2);
			}
			else
				g.fillRect(textxpos, ypos, 2, fontHeight);
		}
	}
	
	public final void onKey(int code)
	{
		if( state == 2 )
		{
			switch(code)
			{
			case 20:
				result = editor.getText().toUpperCase();
				if( result != null )
				{
					done = true;
				}
				break;
			case 21:
			case 99:
				result = null;
				done = true;
				break;
			default:
				editor.handleKey(code);
				break;
			}
		}
	}
	
	/**
	 * Passed to the editor whatever the state.
	 */
	public final void onKeyRepeat(int code) throws Exception{
		editor.handleKeyRepeat(code);
	}
}
