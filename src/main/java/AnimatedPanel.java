/*
 * Draws a popup frame tiled from frames of one shared image strip, with an optional caption
 * separator and scroll bar, and animates the popup's height when it opens and closes. layout loads
 * the shared images, derives border and content sizes, places the panel through moveTo and leaves
 * state at STATE_OPEN. playOpen and playClose run only from STATE_OPEN. They switch state, repaint
 * in a timed loop through refreshDisplay, then put STATE_OPEN back. paintTransition reads state
 * and elapsed time to choose the drawn height. paintFooter and paintSoftKeys draw the bottom row
 * and its icons from the same static images.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Popup panel drawn with a tiled border frame, an optional caption and an
 * optional scroll bar. Opening and closing animate the panel's height.
 *
 * <p>Also draws the soft-key row and the soft-key icons shared by the popups.</p>
 */
public abstract class AnimatedPanel extends BaseScreen {
  /**
   * Animation states. layout sets STATE_OPEN, and the play methods pass through OPENING or CLOSING
   * and back to OPEN.
   */
  public static final int STATE_OPENING = 1;
  public static final int STATE_OPEN = 2;
  public static final int STATE_CLOSING = 3;

  /**
   * Minimum length of one animation frame. Each loop pass sleeps until this many milliseconds have
   * passed since frameTimer.start.
   */
  private static final int FRAME_DELAY_MS = 10;

  /**
   * Static, so the images are loaded once by loadBorderImages and shared by every panel; frame
   * indices follow the list on loadMetrics.
   */
  public static ImageLoader borderImages;
  public static ImageLoader icons;

  /**
   * Stays 0 until layout runs, and paintTransition draws nothing for 0 because no case matches it.
   */
  public int state;
  public int backColor;

  public int leftBorder;
  public int rightBorder;
  public int scrollBarWidth;
  public int topBorder;
  public int bottomBorder;
  public int captionGap;
  public String caption;
  public String fontName;
  public int captionY;
  public int captionHeight;
  /**
   * Inner size left after the borders, the caption height and, when hasScrollBar is set, the
   * scroll bar width are taken off.
   */
  public int contentWidth;
  public int contentHeight;
  public int width;
  public int height;
  /**
   * left and top are the panel origin. right is the caption text origin x, and bottom is the y
   * below the top border and any caption.
   */
  public int left;
  public int top;
  public int right;
  public int bottom;
  /**
   * Frame index into icons, or -1 for no icon; hasSoftKeys and paintSoftKeys both test for -1.
   */
  public int leftKeyIcon;
  public int centerKeyIcon;
  public int rightKeyIcon;

  /**
   * hasScrollBar must be set before layout, which narrows width by scrollBarWidth. drawPanel sizes
   * the thumb as scrollOffset/scrollTotal of the track and places it by scrollTrack over the range
   * 0 to scrollTotal-scrollOffset. scrollTotal must exceed scrollOffset, or the division by their
   * difference throws.
   */
  public boolean hasScrollBar;
  public int scrollTotal;
  public int scrollOffset;
  public int scrollTrack;
  /**
   * frameTimer paces single frames; elapsedTimer measures the whole open or close animation and
   * drives the drawn height.
   */
  public Stopwatch frameTimer;
  private Stopwatch elapsedTimer;
  /**
   * Animation length in milliseconds, set by runAnimation and compared with elapsedTimer.
   */
  private int animationSteps;

  /**
   * Set by loadScrollMetrics; paintFooter moves scrollPos toward scrollTarget by scrollStep on
   * each call.
   */
  public int scrollBorder;
  public int scrollPos;
  public int scrollTarget;
  public int scrollStep;

  public AnimatedPanel() {
    // Images are not loaded here; layout loads them. Soft-key icons start at -1, meaning none.
    SlotTable.reset();
    fontName = Constants.fontNames[0];
    backColor = 0xf8f8f8;
    leftKeyIcon = -1;
    centerKeyIcon = -1;
    rightKeyIcon = -1;
    frameTimer = new Stopwatch();
    elapsedTimer = new Stopwatch();
  }

  /**
   * Lazily loads border and icon images on first use.
   * Shared across all AnimatedPanel subclasses via static fields.
   */
  public static void loadBorderImages() throws Exception {
    // Either image being missing reloads both, so later calls do nothing once both are held.
    if (borderImages == null || icons == null) {
      borderImages = Game.cacheFactory.acquire("menuBorders.is");
      icons = Game.cacheFactory.acquire("systemIcons.is");
    }
  }

  /**
   * Caches border dimensions (edge widths, gaps) for fast layout calculations.
   * Frame indices: 0=TL, 1=TR, 2=BL, 3=BR, 4=left, 5=right, 6=top, 7=bottom,
   * 8=caption, 9=scroll track, 10=scroll thumb.
   */
  public final void loadMetrics() {
    // Needs borderImages loaded first. layout calls loadBorderImages just before this.
    leftBorder = borderImages.frameWidth(0);
    rightBorder = borderImages.frameWidth(1);
    // The width is taken from the wider of the track and thumb frames so either one fits.
    scrollBarWidth = Math.max(borderImages.frameWidth(9),
        borderImages.frameWidth(10));
    topBorder = borderImages.frameHeight(0);
    bottomBorder = borderImages.frameHeight(2);
    // Caption separator height plus 2 pixels; layout adds it to the caption text height.
    captionGap = borderImages.frameHeight(8) + 2;
  }

  private void loadScrollMetrics() {
    // scrollPos starts at the screen bottom and the target lies one frame-0 width above it,
    // reached in about three steps; e.g. a width of 9 gives target clipHeight-9 and step 3.
    scrollBorder = borderImages.frameWidth(0);
    scrollPos = MainCanvas.clipHeight;
    scrollTarget = MainCanvas.clipHeight - scrollBorder;
    scrollStep = scrollBorder / 3;
  }

  public final boolean hasSoftKeys() {
    // True as soon as any one of the three icons is set.
    if (leftKeyIcon == -1 && centerKeyIcon == -1 && rightKeyIcon == -1) {
      return false;
    }
    return true;
  }

  /**
   * Calculates layout from caption and content dimensions. If scroll bar is
   * active the width shrinks to make room for the scroll indicator.
   */
  public final void layout(int contentW, int contentH, int containerW,
      int containerH) throws Exception {
    // Loading is a no-op after the first call, but the metrics are read again on every layout.
    loadBorderImages();
    loadMetrics();
    loadScrollMetrics();

    // Width and height start at the container size. contentW and contentH end up as the panel's x
    // and y through moveTo.
    this.width = containerW;
    this.height = containerH;

    if (caption != null) {
      TextUtil.applyFont(fontName);
      // e.g. text height 12 plus captionGap 8 gives captionHeight 20.
      captionHeight = TextUtil.textHeight(caption) + captionGap;
    } else {
      captionHeight = 0;
    }

    if (hasScrollBar) {
      this.width -= scrollBarWidth;
    }

    // contentHeight is derived from containerH here, so the centring term passed to moveTo below
    // works out to 0 and y is contentH.
    this.contentHeight = this.height - topBorder - bottomBorder
        - captionHeight;
    this.contentWidth = this.width - leftBorder - rightBorder;

    moveTo(contentW, contentH
        + (containerH - (contentHeight + topBorder + bottomBorder
            + captionHeight)) / 2);

    // Leaves the panel in STATE_OPEN so playOpen and playClose accept it.
    state = STATE_OPEN;
  }

  /** Places the panel's top-left corner and derives the inner positions. */
  public final void moveTo(int x, int y) {
    left = x;
    right = x + leftBorder;
    top = y;
    bottom = y + topBorder;
    // Pulls the caption origin left by half the left-edge tile width; drawPanel centres the
    // caption at right + contentWidth/2.
    right -= borderImages.frameWidth(4) / 2;

    if (caption != null) {
      // Caption text sits directly below the top border, and bottom then moves past both the
      // caption and the gap.
      captionY = bottom;
      bottom += captionHeight + captionGap;
    }
  }

  public final void playOpen() {
    // Blocks until the animation ends and does nothing unless the panel is open, so layout must
    // have run first.
    if (state == STATE_OPEN) {
      state = STATE_OPENING;
      runAnimation();
      state = STATE_OPEN;
    }
  }

  public final void playClose() {
    // Blocks like playOpen and also ends with state set to STATE_OPEN again, not a closed state.
    if (state == STATE_OPEN) {
      state = STATE_CLOSING;
      runAnimation();
      state = STATE_OPEN;
    }
  }

  private void runAnimation() {
    // Duration scales with height: height 160 with centerY 160 gives 200 ms, about 20 frames at
    // the 10 ms minimum.
    animationSteps = height * 200 / MainCanvas.centerY;
    elapsedTimer.start();

    // do-while guarantees at least one repaint even when animationSteps is 0.
    do {
      frameTimer.start();
      refreshDisplay();
      frameTimer.sleepUntilElapsed(FRAME_DELAY_MS);
    } while (elapsedTimer.elapsedMillis() < animationSteps);
  }

  /**
   * Paint the panel during open/close animation.
   * Height scales from 0 to full (open) or full to 0 (close).
   */
  public final void paintTransition(Graphics graphics) throws Exception {
    int drawHeight;
    switch (state) {
      case STATE_OPENING:
        // Elapsed time is clamped so the drawn height never exceeds the full height. Halfway
        // through, e.g. 100 of 200 ms with height 160, the height is 80.
        drawHeight = Math.min(elapsedTimer.elapsedMillis(), animationSteps);
        drawHeight = height * drawHeight / animationSteps;
        drawPanel(graphics, width, drawHeight);
        break;
      case STATE_OPEN:
        drawPanel(graphics, width, height);
        break;
      case STATE_CLOSING:
        drawHeight = Math.min(elapsedTimer.elapsedMillis(), animationSteps);
        // Same fraction as opening but subtracted from the full height, so 100 of 200 ms with
        // height 160 also draws 80, then shrinks.
        drawHeight = height - height * drawHeight / animationSteps;
        drawPanel(graphics, width, drawHeight);
        break;
    }
  }

  private void drawPanel(Graphics graphics, int drawWidth, int drawHeight)
      throws Exception {
    // With a scroll bar the bar width is added back, so the inner area covers content plus bar.
    // e.g. container 200, borders 8, bar 6: width 194, content 178, innerW 184.
    int innerW = drawWidth
        - (width - contentWidth - (hasScrollBar ? scrollBarWidth : 0));
    int innerH = drawHeight
        - (height - contentHeight - (caption != null ? captionHeight
            + captionGap : 0));
    // Early in an animation the drawn size is smaller than the fixed border parts, and nothing is
    // drawn.
    if (innerW < 0 || innerH < 0) {
      return;
    }

    // Offsets by half the shrink so the frame grows from its middle; e.g. height 160 drawn at 80
    // starts 40 pixels below top.
    int drawX = left + (width - drawWidth) / 2;
    int drawY = top + (height - drawHeight) / 2;

    int bottomY = drawY + topBorder + innerH;
    // Caption and scroll bar appear only at full size, so animation frames show just the border
    // and the background.
    boolean showCaption = caption != null && drawWidth == width
        && drawHeight == height;
    boolean showScroll = hasScrollBar && drawWidth == width
        && drawHeight == height;

    // The background is filled first so the border tiles drawn afterwards overlap its edges.
    graphics.setColor(backColor);
    graphics.fillRect(drawX + leftBorder, drawY + topBorder, innerW, innerH);

    // Corners
    borderImages.drawFrame(graphics, 0, drawX, drawY, -16777196, 0);
    borderImages.drawFrame(graphics, 1, drawX + leftBorder + innerW, drawY,
        -16777196, 0);
    borderImages.drawFrame(graphics, 2, drawX, bottomY, -16777196, 0);
    borderImages.drawFrame(graphics, 3, drawX + leftBorder + innerW, bottomY,
        -16777196, 0);

    // Top and bottom edges, plus the caption separator
    graphics.setClip(drawX + leftBorder, 0, innerW, MainCanvas.clipHeight);
    // The clip set just above cuts the last tile at the inner width. Tiles repeat every edgeW
    // pixels across the top, the bottom and, when shown, the caption separator.
    int tilePos = drawX + leftBorder;
    int edgeW = borderImages.frameWidth(6);
    int rightEdge = tilePos + innerW;
    while (tilePos < rightEdge) {
      borderImages.drawFrame(graphics, 6, tilePos, drawY, -16777196, 0);
      borderImages.drawFrame(graphics, 7, tilePos, bottomY, -16777196, 0);
      if (showCaption) {
        borderImages.drawFrame(graphics, 8, tilePos,
            drawY + topBorder + captionHeight, -16777196, 0);
      }
      tilePos += edgeW;
    }

    // Left and right edges
    graphics.setClip(0, drawY + topBorder, MainCanvas.clipWidth, innerH);
    // The clip set above limits side tiles to the inner height, so they don't overlap the corners.
    int tileY = drawY + topBorder;
    int edgeH = borderImages.frameHeight(4);
    int bottomEdge = bottomY;
    while (tileY < bottomEdge) {
      borderImages.drawFrame(graphics, 4, drawX, tileY, -16777196, 0);
      borderImages.drawFrame(graphics, 5, drawX + leftBorder + innerW, tileY,
          -16777196, 0);
      tileY += edgeH;
    }

    // Scroll bar
    if (showScroll) {
      // The track starts below the caption when the caption is shown.
      int scrollOffsetY = showCaption ? captionHeight + captionGap : 0;
      int scrollY = drawY + topBorder + scrollOffsetY;
      int scrollH = innerH - scrollOffsetY;
      graphics.setClip(0, scrollY, MainCanvas.clipWidth, scrollH);
      int tileH = borderImages.frameHeight(9);
      int scrollEnd = bottomY;
      int tileY2 = scrollY;
      while (tileY2 < scrollEnd) {
        borderImages.drawFrame(graphics, 9, drawX + leftBorder + innerW,
            tileY2, -16777192, 0);
        tileY2 += tileH;
      }
      // e.g. total 100, offset 25, track height 80: thumb 20 high. scrollTrack 75 gives 75*60/75 =
      // 60, so the thumb sits at the bottom of the track.
      int thumbH = scrollOffset * scrollH / scrollTotal;
      int thumbY = scrollY + scrollTrack * (scrollH - thumbH)
          / (scrollTotal - scrollOffset);
      // Clipping to the thumb lets the tiled thumb frames stop exactly at thumbH.
      graphics.setClip(0, thumbY, MainCanvas.clipWidth, thumbH);
      tileH = borderImages.frameHeight(10);
      int tileY3 = thumbY;
      int thumbEnd = tileY3 + thumbH;
      while (tileY3 < thumbEnd) {
        borderImages.drawFrame(graphics, 10, drawX + leftBorder + innerW,
            tileY3, -16777192, 0);
        tileY3 += tileH;
        graphics.setColor(0x00ff00);
      }
    }

    // Clip reset to the full screen so the caption and later painting aren't cut.
    graphics.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);

    // Caption text is drawn only when fully open, centred within the content width.
    if (showCaption && state == STATE_OPEN) {
      TextUtil.setBounds(right, captionY, MainCanvas.clipWidth,
          captionHeight);
      TextUtil.applyFont(fontName);
      TextUtil.drawText(graphics, right + contentWidth / 2, captionY,
          -16777199, caption);
    }
  }

  /**
   * Softkey row along the bottom of the screen.
   */
  public final void paintFooter(Graphics graphics) {
    // Moves scrollPos one scrollStep toward scrollTarget per call and clamps, so it never
    // overshoots; at most one branch changes it.
    if (scrollPos < scrollTarget) {
      scrollPos += scrollStep;
      if (scrollPos > scrollTarget) {
        scrollPos = scrollTarget;
      }
    }
    if (scrollPos > scrollTarget) {
      scrollPos -= scrollStep;
      if (scrollPos < scrollTarget) {
        scrollPos = scrollTarget;
      }
    }

    int drawY = MainCanvas.clipHeight;
    // Tiles start one top-edge width past the left corner and run up to the right corner's width
    // from the screen edge.
    int tileX = borderImages.frameWidth(0) + borderImages.frameWidth(6);
    int nextTile = borderImages.frameWidth(6);
    int rightEdge = MainCanvas.clipWidth - borderImages.frameWidth(1);
    while (tileX < rightEdge) {
      borderImages.drawFrame(graphics, 6, tileX, drawY, -16777176, 0);
      tileX += nextTile;
    }
    // One extra tile after the loop covers any gap left before the right corner.
    borderImages.drawFrame(graphics, 6, tileX, drawY, -16777176, 0);

    // Full-screen clip so the two corner frames at the screen edges are not cut.
    graphics.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
    borderImages.drawFrame(graphics, 0, 0, drawY, -16777180, 0);
    borderImages.drawFrame(graphics, 1, MainCanvas.clipWidth, drawY,
        -16777176, 0);
  }

  public final void paintSoftKeys(Graphics graphics) {
    // Icons are drawn only when fully open and after the icon images are loaded.
    if (state != STATE_OPEN || icons == null) {
      return;
    }
    int softKeyY = MainCanvas.clipHeight;
    if (leftKeyIcon != -1) {
      // Side icons are inset by half the frame-2 width from each screen edge, and the centre icon
      // sits at centerX.
      icons.drawFrame(graphics, leftKeyIcon,
          borderImages.frameWidth(2) / 2, softKeyY - 1, -16777180, 0);
    }
    if (centerKeyIcon != -1) {
      icons.drawFrame(graphics, centerKeyIcon, MainCanvas.centerX,
          softKeyY - 1, -16777183, 0);
    }
    if (rightKeyIcon != -1) {
      icons.drawFrame(graphics, rightKeyIcon,
          MainCanvas.clipWidth - borderImages.frameWidth(2) / 2, softKeyY - 1,
          -16777176, 0);
    }
  }
}
