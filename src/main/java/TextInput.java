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
		visible = true;
		
		loadBorderImages();
		loadMetrics();
		
		TextUtil.init();				// init textUtil font
		TextUtil.focus(Constants.fontNames[0]);
		
		prompt = TextUtil.wrap(promptText, (MainCanvas.screenWidth * 4) / 5);
		promptHeight = TextUtil.textHeight(prompt);
		spacing = TextUtil.fontHeight() * 2 / 3;
		
		// width
		contentWidth = Math.max( TextUtil.stringWidth(prompt), TextUtil.charWidth('M') * maxChars); 
		contentWidth += TextUtil.charWidth(' ')*2;
		// height
		contentHeight = TextUtil.textHeight(prompt) + TextUtil.fontHeight();
		contentHeight += spacing * 3;
		
		width = contentWidth + borderTop + borderBottom + captionHeight;
		height = contentHeight + borderLeft + borderRight + icons.frameHeight(0);
		
		setPosition(MainCanvas.centerX, Game.panelBottom, width, height);
		contentWidth += icons.frameWidth(5) / 2;
		moveTo((MainCanvas.screenWidth - width) >> 1, Game.panelBottom - height);
		
		leftKeyIcon = 0;
		centerKeyIcon = 2;
		rightKeyIcon = 3;
		
		try
		{
			editor = new TextEditor( (mode == 1) ? 0 : 2, maxChars, 22);
		}
		catch (Exception e)
		{
			MainCanvas.showMessage("Error " + e.toString(), 2000);
		}
		editor.clear();
		
		panelState = 2;
	}
	
	public final String getText()
	{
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
		if( panelState == 2 )
		{
			panelState = 1;
			visible = true;

			animateOpen();
			
			panelState = 2;
			result= null;
			done= false;
			
			while (!done) 
			{
				FrameDelay.startFrame();
				frameCount++;
				refreshDisplay();
				FrameDelay.delay(100);
			}
			
			panelState = 3;
			animateClose();
			panelState = 2;
		}
		visible = false;
	}
	
	public final void onPaint(Graphics g) throws Exception
	{
		if(Game.showSplash) 
			GameUtils.paintSplash(g);
		else
		{
			super.paintTransition(g);
			if( panelState == 2 ) 
			{
				TextUtil.focus(Constants.fontNames[0]);
				g.setColor(0x000000);
				g.drawRoundRect(contentX + 2, (contentY + promptHeight + 2 * spacing - 2), contentWidth - 4, TextUtil.fontHeight() + 4, 4, 4);
				g.setColor(0xffffff);
				g.fillRoundRect(contentX + 2, (contentY + promptHeight + 2 * spacing - 2), contentWidth - 4, TextUtil.fontHeight() + 4, 4, 4);
				
				TextUtil.drawText(g, MainCanvas.centerX, (contentY + spacing), -16777199, prompt);
				
				paintEditField(g);
				paintSoftKeys(g);
				paintOverlay(g);
			}
		}
	}
	
	private void paintEditField(Graphics g) throws Exception
	{
		String text = editor.getText();
		if ( text != null)
		{
			text = TextUtil.mask(editor.getText().toUpperCase());
		}
		int cursor = editor.cursor;
		int textxpos = MainCanvas.centerX;
		int fontHeight = TextUtil.fontHeight();
		int ypos = contentY + promptHeight + 2 * spacing;
		
		if ( text != null)
		{
			textxpos = textxpos - TextUtil.stringWidth(text) / 2 + TextUtil.stringWidth(text.substring(0, cursor));
			
			TextUtil.drawText(g, MainCanvas.centerX, ypos, -16777199, text);
		}
	
		// blinking cursor
		if (frameCount % 5 < 3)
		{
			g.setColor(0x000000);
			if (editor.isSelecting())
			{
				int textwidth = TextUtil.charWidth(text.charAt(cursor - 1));
				g.fillRect(textxpos - textwidth, ypos + fontHeight, textwidth, 2);
			}
			else
				g.fillRect(textxpos, ypos, 2, fontHeight);
		}
	}
	
	public final void onKey(int code)
	{
		if( panelState == 2 )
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
	
	public final void onKeyRepeat(int code) throws Exception{
		editor.handleKeyRepeat(code);
	}
}
