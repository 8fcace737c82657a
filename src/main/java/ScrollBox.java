/*
 * Builds a modal text box on AnimatedPanel. The constructor uppercases and wraps the title and
 * text, sizes the box from the maxima, anchors and fit flag, and lays it out. showDialog and
 * showFullDialog build a box, call show, and return result afterwards. onEnter plays the open
 * transition, then loops every 100 ms: it reads the key slots that onKey and onKeyRepeat fill in
 * SlotTable, scrolls one line at a time and repaints, until a select or soft key ends it. onPaint
 * draws the transition and, in state 3, the text clipped to the content area and shifted up by
 * scrollOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBox extends AnimatedPanel
{
	private String	bodyText;
	private boolean	done;
	private int	scrollOffset;
	private int	lineHeight;
	private int	maxScroll;
	private boolean	aborted;
	private boolean	fitToContent;
	private int	state;
	public boolean	scrollUp;
	public boolean	scrollDown;
	private int	textWidth;
	private int	textHeight;
	private int	textAnchor;
	private int	textX;
	private int	alignment;
	private int	padding= 2;
	private int	result;
	
	private ScrollBox(String title, String text,int x, int y, int maxWidth, int maxHeight, int hAnchor, int vAnchor, int align, boolean fit, int leftIcon, int centerIcon, int rightIcon) throws Exception
	{
		// Clears key slots left over from earlier screens, so they don't act on this box.
		SlotTable.reset();

		if( title != null )
			title= title.toUpperCase();
		
		if( text != null )
			text= text.toUpperCase();
		
		loadBorderImages();
		loadMetrics();
		
		// result keeps rightIcon unless handleKeys sets 0, 1 or 2; showDialog passes 2.
		result= rightIcon;
		
		leftKeyIcon= leftIcon;
		centerKeyIcon= centerIcon;
		rightKeyIcon= rightIcon;

		alignment= align;
		
		textAnchor= -16777199;
		
		fitToContent= fit;

		lineHeight = TextUtil.textHeight(" ");
		padding = 2;

		// With maxWidth 200, borders 4 each, a 6-pixel bar and padding 2, this is 200-4-4-6-4 =
		// 182.
		int wrapWidth = maxWidth - leftBorder - rightBorder - scrollBarWidth - (2 * padding);
		
		captionHeight= 0;
		textWidth= wrapWidth;
		textHeight= 0;
		
		if( title != null )
		{
			caption = TextUtil.wrapText(title, wrapWidth);
			captionHeight = TextUtil.textHeight(caption);
			captionHeight += captionGap;
		}

		// visible area is a whole number of lines
		int visibleHeight= ((maxHeight - topBorder - bottomBorder - captionHeight) / lineHeight) * lineHeight;
		bodyText = TextUtil.wrapText(text, wrapWidth);
		textHeight = TextUtil.textHeight(bodyText);

		scrollOffset= 0;
		
		if(textHeight < lineHeight)
			textHeight= lineHeight + 2;
		
		// visibleHeight was rounded down to whole lines: 100 pixels with lineHeight 12 gives 96.
		// Less than one line becomes lineHeight+2, here 14.
		if( visibleHeight < lineHeight )
			visibleHeight = lineHeight + 2;
				
		// When the text is shorter than the visible area, fitting shrinks the box to the text
		// height.
		if( fitToContent )
		{
			if( textHeight < visibleHeight )
				visibleHeight = textHeight;
			if( textWidth < wrapWidth )
				wrapWidth = textWidth + 2;
		}
		
		int boxWidth = wrapWidth + leftBorder + rightBorder + scrollBarWidth + (2 * padding);
		int boxHeight = visibleHeight + topBorder + bottomBorder + captionHeight;
		
		// super.scrollOffset is the panel's field holding the visible height, separate from this
		// class's scrollOffset in pixels. Text 150 tall in 96 visible gives maxScroll 54.
		if( textHeight > visibleHeight )
		{
			hasScrollBar = true;
			scrollTotal = textHeight;
			super.scrollOffset = visibleHeight;
			scrollTrack = 0;
			
			maxScroll = scrollTotal - super.scrollOffset;
		}
		
		// Anchor 0 centres the box and 2 aligns its right or bottom edge; any other value keeps x
		// and y as the top-left.
		if( hAnchor == 0 )
			x -= boxWidth / 2;
		else if( hAnchor == 2 )
			x -= boxWidth;
		
		if( vAnchor == 0 )
			y -= boxHeight / 2;
		else if( vAnchor == 2 )
		{
			// When anchored at the bottom with a caption, the box moves up by an extra captionGap.
			if( caption != null )
				y -= (boxHeight + captionGap);
			else	
				y-= boxHeight;
		}
		layout(x, y, boxWidth, boxHeight);
		
		// right, left or centred text
		if( align == 2 )
		{
			// right and bottom serve as the content area's x and y, as onPaint's setBounds shows;
			// textX is its right edge, left edge or centre.
			textX= right + contentWidth;
			textAnchor= -16777192;
		}
		else if( align == 1 )
		{
			textX= right;
			textAnchor= -16777196;
		}
		else
		{
			textX= right + (contentWidth / 2);
			textAnchor= -16777199;
		}
	}
	
	public final static int showDialog(String title, String text, int x,int y, int maxWidth, int maxHeight, int hAnchor, int vAnchor, int align, boolean fit) throws Exception
	{
		ScrollBox box= new ScrollBox(title, text, x, y, maxWidth, maxHeight, hAnchor, vAnchor, align, fit,	-1,-1,2);
		box.show();
		return box.result;
	}
	
	public final static int showFullDialog(String title, String text, int x, int y, int maxWidth, int maxHeight, int hAnchor, int vAnchor, int align, boolean fit, int leftIcon, int centerIcon, int rightIcon) throws Exception
	{
		ScrollBox box= new ScrollBox(title, text, x, y, maxWidth, maxHeight, hAnchor, vAnchor, align, fit,leftIcon,centerIcon,rightIcon);
		box.show();
		return box.result;
	}
	
	/**
	 * busy makes MainCanvas paint this box and send it keys. state is 1 while opening, 3 while
	 * looping and 2 while closing; when aborted is set, the loop and close are skipped and busy
	 * stays true.
	 */
	public final void onEnter() throws Exception
	{
		busy= true;
		state= 1;
		playOpen();
		
		state= 3;
		done= false;
		if( !aborted )
		{
			while (!done) 
			{
				// Each pass handles keys, scrolls at most one line and repaints, then waits 100
				// ms.
				FrameDelay.markTime();

				updateScroll();
				refreshDisplay();
				FrameDelay.delay(100);
			}
			state= 2;
			playClose();
			busy= false;
		}
	}
	
	private void updateScroll() throws Exception
	{
		handleKeys();
		
		if( scrollUp )
		{
			scrollOffset -= lineHeight;
			if( scrollOffset < 0 )
				scrollOffset= 0;
		}
		if( scrollDown )
		{
			// Scrolls down only while more than a window of text lies below the offset. With text
			// 150 and contentHeight 96, offset 48 leaves 102 and moves to 60; at 60, 90 remain and
			// it stops.
			int remaining= -scrollOffset + textHeight;
			if( remaining > contentHeight )
				scrollOffset += lineHeight;
		}
		// The offset can pass maxScroll by part of a line, so the bar position is clamped.
		scrollTrack= Math.min(maxScroll, scrollOffset);
	}
	
	public final void onPaint(Graphics g) throws Exception
	{
		// The transition is drawn with full-screen text bounds, and the clip is reset at the end
		// so later layers draw unclipped.
		TextUtil.setBounds(0,0, MainCanvas.clipWidth, MainCanvas.clipHeight);
		super.paintTransition(g);
		if( state == 3 )
		{
			TextUtil.setBounds(right, bottom, contentWidth, contentHeight);
			if( alignment == 1 )
				TextUtil.drawText(g, textX + padding, bottom - scrollOffset, textAnchor, bodyText);
			else if( alignment == 2 )
				TextUtil.drawText(g, textX - padding, bottom - scrollOffset, textAnchor, bodyText);
			else if( alignment == 0 )
				TextUtil.drawText(g, textX, bottom - scrollOffset, textAnchor, bodyText);
			// super.state is the panel's own field, not this class's private state.
			if( super.state == 2 && hasSoftKeys() ) 
			{
				paintSoftKeys(g);
				paintFooter(g);
			}
		}
		g.setClip(0,0, MainCanvas.clipWidth, MainCanvas.clipHeight);
	}
	
	private void handleKeys() throws Exception
	{
		for(int i=0; i<SlotTable.slots.length; i++)
		{
			int value= SlotTable.slots[i][0];
			
			// While the display is rotated, directions are remapped to match the turned screen.
			if( MainCanvas.isOffscreen() )
			{
				// rotated display: key 6 / left act as down, key 4 / right as up
				if(value == 54 || value == 4096) 
					value = 56;
				else if(value == 52 || value == 8192) 
					value = 50;
			}
			
			// Slot columns are [0] key code, [1] event kind and [2] passes handled; a count of 0
			// marks the first pass.
			if( (SlotTable.slots[i][1] == -1002 || SlotTable.slots[i][1] == -1003) && SlotTable.slots[i][2] == 0 )
			// initial key press
			{
				switch( value )
				{
					// Codes 20 and 53 give 1, 21 gives 0 and 22 gives 2, and each ends the loop.
					case	20:
					case	53:
						result= 1;
						done= true;
						break;
					case	21:
						result= 0;
						done= true;
						break;
					case	22:
						result= 2;
						done= true;
						break;
					case	50:
					case	12288:
						scrollUp= true;
						break;
					case	56:
					case	16384:
						scrollDown= true;
						break;
				}
				SlotTable.slots[i][2]++;
			}
			else if( SlotTable.slots[i][1] == -1002 )
			// key being held down
			{
				switch( value )
				{
					case	50:
					case	12288:
						scrollUp= true;
						break;
					case	56:
					case	16384:
						scrollDown= true;
						break;
				}
				SlotTable.slots[i][2]++;
			}
			else if( SlotTable.slots[i][1] == -1003 )
			// key released
			{
				switch( value )
				{
					case	50:
					case	12288:
						scrollUp= false;
						break;
					case	56:
					case	16384:
						scrollDown= false;
						break;
				}
			}
		}
		SlotTable.releaseDone();
	}
	
	/**
	 * Only queues the code; the loop handles it on its next pass.
	 */
	public final void onKey(int code)
	{
		SlotTable.acquire(code);
	}
	
	/**
	 * MainCanvas calls this on key release, marking that slot done.
	 */
	public final void onKeyRepeat(int code)
	{
		SlotTable.markDone(code);
	}
}
