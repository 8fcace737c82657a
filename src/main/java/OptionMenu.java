/*
 * Builds and runs a modal list menu that returns the chosen row. The constructor uppercases and
 * wraps each option, measures row heights, sizes and places the panel, and turns on a scrollbar
 * when the rows overflow. The static showMenu variants construct it, call show(), then read
 * selectedIndex and map it to an index, a value, or -1 on cancel. While open, onEnter repeats a
 * frame loop: handleKeys drains SlotTable into selection moves or exits, then the panel repaints.
 * The static cancelled flag is shared by all instances and reset by each constructor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Option selection menu modal panel. Displays a vertically scrollable list of
 * text options and allows the user to select one via navigation keys.
 * Supports scrollbar indicator, keyboard input, and modal open/close
 * animations. Returns the index or value of the selected option.
 */
public final class OptionMenu extends AnimatedPanel {
	private String[] items;
	private boolean finished;
	public byte selectedIndex;
	private int[] itemHeights;

	/**
	 * Static so showMenu can still read it after release; resetInput clears it for each new menu.
	 */
	private static boolean cancelled;
	private int scrollOffset3;
	/**
	 * In the constructor this is the visible list height; during the loop updateScroll overwrites
	 * it with the selected row's height, which paintItems uses to pin that row at the bottom.
	 */
	private int listHeight;
	private int anchor;
	private int lineHeight;
	private int textColor;
	/**
	 * 1 while opening, 3 while interactive, 2 while closing; items are painted only in phase 3.
	 */
	private int phase;
	private int repeatInterval;
	private int maxWidth;
	private int totalHeight;
	private int padding;
	/**
	 * -2 for keys 20 or 53, -1 for key 21 (which also sets cancelled), -3 for key 22.
	 */
	public int exitCode;
	private int textX;
	private boolean fitContent;

	public OptionMenu(String title, String[] items, int x, int y, int width,
			int height, int xAnchor, int yAnchor, int alignment,
			boolean fitContent, int leftKeyIcon, int centerKeyIcon,
			int rightKeyIcon) throws Exception {
		// The caller's items array is uppercased in place, and its entries are replaced below by
		// the wrapped text.
		SlotTable.reset();
		if (title != null)
			title = title.toUpperCase();
		for (int n = 0; n < items.length; n++)
			items[n] = items[n].toUpperCase();
		resetInput();
		loadBorderImages();
		loadMetrics();

		this.leftKeyIcon = leftKeyIcon;
		this.centerKeyIcon = centerKeyIcon;
		this.rightKeyIcon = rightKeyIcon;
		this.items = items;
		itemHeights = new int[this.items.length];
		anchor = alignment;
		textColor = -16777199;
		this.fitContent = fitContent;
		lineHeight = TextUtil.textHeight(" ");
		padding = 2;
		width = width - leftBorder - rightBorder - scrollBarWidth;
		captionHeight = 0;
		maxWidth = 0;
		totalHeight = 0;
		if (title != null) {
			caption = TextUtil.wrapText(title, width);
			captionHeight = TextUtil.textHeight(caption) + captionGap;
			maxWidth = TextUtil.stringWidth(caption);
		}

		int n;
		int minListHeight = height - topBorder - bottomBorder - captionHeight;
		listHeight = minListHeight;

		// listHeight follows the running total while it stays under minListHeight, then only grows
		// for a single taller row. With minListHeight 50 and rows of 20, the totals are 20, 40 and
		// 60, so listHeight ends at 40.
		for (n = 0; n < items.length; n++) {
			this.items[n] = TextUtil.wrapText(items[n], width).toUpperCase();
			itemHeights[n] = TextUtil.textHeight(this.items[n]) + 2;
			totalHeight += itemHeights[n];
			if (totalHeight < minListHeight)
				listHeight = totalHeight;
			else if (listHeight < itemHeights[n])
				listHeight = itemHeights[n];
			maxWidth = Math.max(maxWidth, TextUtil.stringWidth(this.items[n]));
		}

		int minHeight = listHeight - 2;
		totalHeight -= 2;
		// The visible area always fits at least one text line.
		if (minHeight < lineHeight)
			minHeight = lineHeight + 1;

		if (maxWidth < width)
			width = maxWidth;
		if (this.fitContent) {
			if (totalHeight < minHeight)
				minHeight = totalHeight;
			if (width > maxWidth)
				width = maxWidth;
		}
		// Adds back the borders and scrollbar, plus padding on both sides.
		width = width + leftBorder + rightBorder + scrollBarWidth + 2 * padding;
		int panelHeight = minHeight + topBorder + bottomBorder + captionHeight;
		// Scrolling is needed only when the content is taller than the visible area.
		if (totalHeight > minHeight) {
			hasScrollBar = true;
			scrollTotal = totalHeight;
			scrollOffset = minHeight;
			scrollTrack = 0;
		}

		// Anchor 0 centres on x and 2 puts the right edge at x; any other value keeps x as the
		// left edge. yAnchor works the same way, and a bottom anchor also leaves room for
		// captionGap.
		if (xAnchor == 0)
			x -= width / 2;
		else if (xAnchor == 2)
			x -= width;

		if (yAnchor == 0)
			y -= panelHeight / 2;
		else if (yAnchor == 2)
			if (caption != null)
				y -= panelHeight + captionGap;
			else
				y -= panelHeight;

		layout(x, y, width, panelHeight);
		// The text x comes from right and contentWidth, so it must follow layout().
		if (alignment == 2) {
			textX = right + contentWidth;
			textColor = -16777192;
		} else if (alignment == 1) {
			textX = right;
			textColor = -16777196;
		} else {
			textX = right + contentWidth / 2;
			textColor = -16777199;
		}
	}

	public static int showMenu(String title, String[] items, int[] values,
			int x, int y, int width, int height, int xAnchor, int yAnchor,
			int alignment, boolean fitContent, int leftKeyIcon,
			int centerKeyIcon, int rightKeyIcon) throws Exception {
		OptionMenu menu;
		(menu = new OptionMenu(title, items, x, y, width, height, xAnchor,
				yAnchor, alignment, fitContent, leftKeyIcon, centerKeyIcon,
				rightKeyIcon)).show();

		// Read before release; cancelled overrides both the index and the values mapping.
		byte selection = menu.selectedIndex;
		menu.release();

		if (cancelled)
			return -1;
		if (values == null)
			return selection;
		else
			return values[selection];
	}

	public static int showMenuIndex(String title, String[] items, int x, int y,
			int width, int height, int xAnchor, int yAnchor, int alignment,
			int leftKeyIcon, int centerKeyIcon, int rightKeyIcon)
			throws Exception {
		return showMenu(title, items, null, x, y, width, height, xAnchor,
				yAnchor, alignment, false, leftKeyIcon, centerKeyIcon,
				rightKeyIcon);
	}

	/**
	 * Each id is resolved to display text within groupId before the generic menu is shown.
	 */
	public static int showMenuFromIds(String title, int groupId, int[] ids,
			int x, int y, int width, int height, int xAnchor, int yAnchor,
			int alignment, boolean fitContent, int leftKeyIcon,
			int centerKeyIcon, int rightKeyIcon) throws Exception {
		String[] options = new String[ids.length];
		for (int idx = 0; idx < ids.length; idx++)
			options[idx] = TextUtil.getText(groupId, ids[idx]);
		return showMenu(title, options, null, x, y, width, height, xAnchor,
				yAnchor, alignment, fitContent, leftKeyIcon, centerKeyIcon,
				rightKeyIcon);
	}

	private static int showMenuInternal(String title, int groupId, int[] ids,
			int x, int y, int width, int height, int xAnchor, int yAnchor,
			int alignment) throws Exception {
		return showMenuFromIds(title, groupId, ids, x, y, width, height,
				xAnchor, yAnchor, alignment, false, -1, -1, -1);
	}

	/**
	 * Uses text group 0 and no soft-key icons (-1).
	 */
	public static int showMenuValues(String title, int[] values, int x, int y,
			int width, int height, int xAnchor, int yAnchor, int alignment)
			throws Exception {
		return showMenuInternal(title, 0, values, x, y, width, height, xAnchor,
				yAnchor, alignment);
	}

	public static int showMenuValuesFull(String title, int[] values, int x,
			int y, int width, int height, int xAnchor, int yAnchor,
			int alignment, int leftKeyIcon, int centerKeyIcon, int rightKeyIcon)
			throws Exception {
		return showMenuFromIds(title, 0, values, x, y, width, height, xAnchor,
				yAnchor, alignment, false, leftKeyIcon, centerKeyIcon,
				rightKeyIcon);
	}

	private void resetInput() throws Exception {
		finished = false;
		cancelled = false;
		frameTimer = new Stopwatch();
		selectedIndex = 0;
		repeatInterval = 2;
	}

	private void release() {
		frameTimer = null;
		items = null;
		System.gc();
	}

	/**
	 * Blocks until a confirm, cancel or third exit key sets finished, playing the open and close
	 * animations around the loop.
	 */
	public final void onEnter() throws Exception {
		finished = false;
		busy = true;
		phase = 1;
		playOpen();
		phase = 3;
		do {
			FrameDelay.markTime();
			updateScroll();
			refreshDisplay();
			FrameDelay.delay(100);
		} while (!finished);
		phase = 2;
		playClose();
		busy = false;
	}

	private void updateScroll() throws Exception {
		handleKeys();
		// Sums the heights of all rows above the selection.
		listHeight = itemHeights[selectedIndex];
		scrollOffset3 = 0;
		for (int index = 0; index < selectedIndex; index++)
			scrollOffset3 += itemHeights[index];
	}

	private void paintItems(Graphics g) throws Exception {
		// Starts the list so the selected row ends at the content bottom, then clamps it. With
		// contentHeight 40 and four rows of 20 (total 78), selecting row 0 gives bottom+22, which
		// is clamped to bottom. Selecting row 3 gives bottom-38, which exactly fills the view.
		int top = bottom + contentHeight - listHeight + 2;
		TextUtil.setBounds(right, bottom, contentWidth, contentHeight);
		for (int idx = 0; idx < selectedIndex; idx++)
			top -= itemHeights[idx];
		if (top > bottom)
			top = bottom;
		if (top + totalHeight < bottom + contentHeight)
			top = bottom + contentHeight - totalHeight;
		// How far the list has scrolled up, used for the scrollbar thumb.
		scrollTrack = bottom - top;

		int rowY = top;
		for (int row = 0; row < items.length; row++) {
			if (row == selectedIndex) {
				g.setColor(16777215);
				g.fillRect(right, rowY - 1, contentWidth, itemHeights[row]);
				g.setColor(0);
				g.drawRect(right, rowY - 1, contentWidth, itemHeights[row]);
			}
			TextUtil.applyFont(Constants.fontNames[0]);
			// Padding moves left-anchored text right and right-anchored text left; centred text is
			// not offset.
			if (anchor == 1)
				TextUtil.drawText(g, textX + padding, rowY, textColor,
						items[row]);
			else if (anchor == 2)
				TextUtil.drawText(g, textX - padding, rowY, textColor,
						items[row]);
			else if (anchor == 0)
				TextUtil.drawText(g, textX, rowY, textColor, items[row]);
			rowY += itemHeights[row];
		}
	}

	public final void onPaint(Graphics g) throws Exception {
		if (phase == 3 && hasSoftKeys())
			paintFooter(g);
		super.paintTransition(g);
		if (phase == 3)
			paintItems(g);
		paintSoftKeys(g);
	}

	private void handleKeys() throws Exception {
		// Each slot holds the key code, its state, and a tick count.
		for (int i = 0; i < SlotTable.slots.length; i++) {
			int key = SlotTable.slots[i][0];
			// When offscreen, 54/4096 are treated as 56 and 52/8192 as 50.
			if (MainCanvas.isOffscreen())
				if (key == 54 || key == 4096)
					key = 56;
				else if (key == 52 || key == 8192)
					key = 50;

			// A new press is handled once; a held key repeats every
			// repeatInterval ticks
			if (SlotTable.slots[i][1] != -1002 && SlotTable.slots[i][1] != -1003
					|| SlotTable.slots[i][2] != 0) {
				if (SlotTable.slots[i][1] == -1002) {
					if (SlotTable.slots[i][2] % repeatInterval == 0)
						switch (key) {
						case 16384:
						case 56:
							// Moving past either end wraps around to the other end.
							if (++selectedIndex > items.length - 1)
								selectedIndex = 0;
							break;
						case 12288:
						case 50:
							if (--selectedIndex < 0)
								selectedIndex = (byte) (items.length - 1);
							break;
						}
					SlotTable.slots[i][2] += 1;
				}
			} else {
				switch (key) {
				case 20:
				case 53:
					exitCode = -2;
					finished = true;
					break;
				case 21:
					exitCode = -1;
					cancelled = true;
					finished = true;
					break;
				case 22:
					exitCode = -3;
					finished = true;
					break;
				case 16384:
				case 56:
					if (++selectedIndex > items.length - 1)
						selectedIndex = 0;
					break;
				case 12288:
				case 50:
					if (--selectedIndex < 0)
						selectedIndex = (byte) (items.length - 1);
					break;
				}
				SlotTable.slots[i][2] += 1;
			}
		}
		// Called once per frame, after every slot has been processed.
		SlotTable.releaseDone();
	}

	/**
	 * Only records the key; it takes effect on the next handleKeys frame.
	 */
	public final void onKey(int key) {
		SlotTable.acquire(key);
	}

	public final void onKeyRepeat(int key) {
		SlotTable.markDone(key);
	}

}
