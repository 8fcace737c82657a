/*
 * Lays out a rectangle of Widget cells in row-major order, scrolls it so the selected cell stays
 * in view, and draws it with a two-rectangle focus cursor. Every constructor except the
 * no-argument one, plus setSprite and setItems, goes through layoutCells. That method sizes the
 * grid, places the cells and, when a Sprite supplies them, allocates a pool of cell-sized images.
 * Each frame, update() must run before paint(): it eases scrollX/scrollY toward the target set by
 * setSelectedIndex, recomputes selection, cursor and visible range, then renders newly visible
 * sprite cells into pooled images. KIND_CURSOR instead shows one wrapping strip whose selected
 * item sits under a fixed slot, and after each scroll it reorders its images rather than moving
 * cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedGrid {
    public static int KIND_PLAIN = 1;
    public static int KIND_INDEXED = 2;
    public static int KIND_ARRAY = 3;
    public static int KIND_CURSOR = 4;
    public static int DIR_VERTICAL = 0;
    public static int DIR_HORIZONTAL = 1;
    public static int STATE_IDLE = 0;
    public static int STATE_SCROLLING = 1;
    /**
     * One of the KIND_ constants; KIND_CURSOR switches scrolling, drawing and buffering to the
     * strip paths, and KIND_INDEXED or KIND_CURSOR makes update() render sprite frames into pooled
     * images.
     */
    public int kind;
    public int direction;
    /**
     * STATE_SCROLLING while scrollX/scrollY are still easing toward their target; setSelectedIndex
     * is ignored then, and the focus offset and the KIND_CURSOR cursor appear only in STATE_IDLE.
     */
    public int state;
    private Sprite source;
    private ImageLoader imageLoader;
    /**
     * One Widget per item in row-major order, columnCount per row, in unscrolled screen
     * coordinates; cells beyond the visible area lie to the right or below and are brought in by
     * scrollX/scrollY.
     */
    public Widget[] cells;
    private int cellCount;
    private int visibleCount;
    /**
     * Columns and rows of the whole grid, of which only visibleColumns by visibleRows fit inside
     * width by height.
     */
    private int columnCount;
    private int rowCount;
    public int visibleColumns;
    public int visibleRows;
    /**
     * Visible range in columns and rows, first inclusive and last exclusive, recomputed each
     * update from the scroll offsets; paint and refreshBuffers only touch cells inside it.
     */
    private int firstVisibleColumn;
    private int lastVisibleColumn;
    private int firstVisibleRow;
    private int lastVisibleRow;
    public int left;
    public int top;
    public int width;
    public int height;
    private int cornerRadius;
    private int backgroundColor;
    private int colorIndex;
    private int cellColor;
    private int focusColor;
    private int cellWidth;
    private int cellHeight;
    /**
     * Space between neighbouring cells (gapX, gapY) and the margin before the first one (padX,
     * padY), both set by computeMargins.
     */
    private int gapX;
    private int gapY;
    private int padX;
    private int padY;
    /**
     * For grid kinds this is derived from row and column on each update; for KIND_CURSOR it is the
     * value itself, set by setSelectedIndex.
     */
    public int selectedIndex;
    /**
     * Pixel offset added to every cell when drawing; eased toward targetX/targetY, which are the
     * negated offset times the step.
     */
    public int scrollX;
    public int scrollY;
    private int targetX;
    private int targetY;
    /**
     * How many columns and rows the view is shifted; for KIND_CURSOR offsetColumn instead holds
     * the pending slot shift, cleared when the scroll finishes.
     */
    private int offsetColumn;
    private int offsetRow;
    /**
     * Distance between the origins of neighbouring cells: cellWidth + gapX and cellHeight + gapY.
     */
    private int stepX;
    private int stepY;
    /**
     * Number of columns and rows the selection may move before the view starts shifting with it.
     */
    private int halfColumns;
    private int halfRows;
    private int cursorX;
    private int cursorY;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * For KIND_CURSOR, the buffer slot that holds the selected item and is framed by the cursor.
     */
    private int focusSlot;
    public boolean ready;
    /**
     * Optional map from cell index to sprite frame number; null means cell i shows frame i.
     */
    private int[] cellIds;
    /**
     * Per-cell colours for KIND_ARRAY; when set, setColors and createCells leave the cell colours
     * alone.
     */
    private int[] cellValues;
    /**
     * Pixel shift applied to the selected cell while idle; drawCursor moves the cursor by the same
     * amount, along y for vertical grids and x for horizontal ones.
     */
    public int focusOffset;
    /**
     * Grid position of the selection; for grid kinds this is where selectedIndex is computed from.
     */
    public int column;
    public int row;
    /**
     * Pool of cell-sized images with their Graphics; for KIND_CURSOR buffers[i] is drawn in slot
     * i, and bufferIds[i] names the cell rendered into it, -1 when none.
     */
    private Image[] buffers;
    private Graphics[] bufferGraphics;
    private int[] bufferIds;
    /**
     * Target arrays used during rebuildBuffers: images are moved here slot by slot, then swapped
     * in as the pool.
     */
    private Image[] newBuffers;
    private Graphics[] newBufferGraphics;
    private int[] newBufferIds;
    /**
     * For grid kinds, marks pool images not owned by any visible cell; refreshBuffers claims and
     * releases them.
     */
    private boolean[] bufferFree;
    /**
     * For KIND_CURSOR, asks the next idle update to rebuild the strip images; set on layout and
     * when a scroll settles.
     */
    public boolean needsRedraw;


    /**
     * Only clears references and resets selection state; no grid is laid out, so cells, buffers
     * and sizes stay unset.
     */
    public PagedGrid() throws Exception {
        initState();
        reset();
    }

    /**
     * Shows every frame of src in order, one cell per frame.
     */
    public PagedGrid(int x, int y, int w, int h, int cw, int ch, 
                     Sprite src, int dir) throws Exception {
        initState();
        source = src;
        kind = KIND_INDEXED;
        layoutCells(x, y, w, h, cw, ch, source.count, dir);
    }

    /**
     * Builds a KIND_CURSOR strip over every frame of src, with idx as the focus slot.
     */
    public PagedGrid(int x, int y, int w, int h, int cw, int ch, 
                     Sprite src, int idx, int dir) throws Exception {
        initState();
        source = src;
        kind = KIND_CURSOR;
        focusSlot = idx;
        height = ch;
        layoutCells(x, y, w, h, cw, ch, source.count, dir);
    }

    /**
     * Shows frame ids[i] of src in cell i, so the cell count is ids.length.
     */
    public PagedGrid(int x, int y, int w, int h, int cw, int ch, 
                     Sprite src, int[] ids, int dir) throws Exception {
        initState();
        source = src;
        kind = KIND_INDEXED;
        cellIds = ids;
        layoutCells(x, y, w, h, cw, ch, cellIds.length, dir);
    }

    /**
     * Builds a KIND_ARRAY grid without a sprite: each cell is coloured with vals[i], and because
     * source stays null no image pool is made.
     */
    public PagedGrid(int x, int y, int w, int h, int cw, int ch, 
                     int[] vals, int dir) throws Exception {
        initState();
        cellValues = vals;
        kind = KIND_ARRAY;
        layoutCells(x, y, w, h, cw, ch, cellValues.length, dir);
    }

    /**
     * Lays the grid out again at the current position and cell size with all frames of src;
     * selection and scroll return to zero through reset and computeStep.
     */
    public final void setSprite(Sprite src) throws Exception {
        source = src;
        kind = KIND_INDEXED;
        cellIds = null;
        layoutCells(left, top, width, height, cellWidth, cellHeight, 
                   source.count, direction);
    }

    /**
     * Same as setSprite, but ids maps cells to frames.
     */
    public final void setItems(Sprite src, int[] ids) throws Exception {
        source = src;
        kind = KIND_INDEXED;
        cellIds = ids;
        layoutCells(left, top, width, height, cellWidth, cellHeight, 
                   cellIds.length, direction);
    }

    /**
     * Clears the sprite, id map and loader so that constructors which don't set them leave null,
     * which layoutCells and createCells test.
     */
    private void initState() throws Exception {
        cellIds = null;
        source = null;
        imageLoader = null;
    }

    /**
     * Returns selection, row/column and scroll positions to zero and sets the corner radius used
     * by drawFrame.
     */
    private void reset() {
        ready = false;
        selectedIndex = 0;
        cornerRadius = 10;
        scrollY = 0;
        scrollX = 0;
        targetY = 0;
        targetX = 0;
        column = 0;
        row = 0;
        if (kind != KIND_CURSOR) {
            // empty
        }
        focusOffset = 0;
        resetSelection();
    }

    private void layoutCells(int x, int y, int w, int h, int cw, int ch, 
                            int total, int dir) throws Exception {
        reset();
        ready = true;
        state = STATE_IDLE;
        direction = dir;
        left = x;
        top = y;
        width = w;
        height = h;
        cellWidth = cw;
        cellHeight = ch;
        cellCount = total;
        // Horizontal fills rows across: columns are as many as fit, never more than the items, and
        // rows = ceil(total/columns); 10 items with 3 fitting gives 3 columns and 4 rows. A zero
        // cell count, or a cell wider than the area, divides by zero.
        if (direction == DIR_HORIZONTAL) {
            columnCount = Math.min(cellCount, width / cellWidth);
            rowCount = cellCount / columnCount + 
                       (cellCount % columnCount != 0 ? 1 : 0);
        } else if (direction == DIR_VERTICAL) {
            // Vertical fixes rows to as many as fit, derives the columns, then recomputes rows so
            // no empty row remains; 5 items with 4 rows fitting gives columns ceil(5/4) = 2 and
            // rows ceil(5/2) = 3.
            rowCount = Math.min(cellCount, height / cellHeight);
            columnCount = cellCount / rowCount + 
                          (cellCount % rowCount != 0 ? 1 : 0);
            rowCount = cellCount / columnCount + 
                       (cellCount % columnCount != 0 ? 1 : 0);
        }
        // Visible counts are capped both by what fits and by the grid size; visibleCount is also
        // capped by the item count for a partly filled page.
        visibleColumns = Math.min(width / cellWidth, columnCount);
        visibleRows = Math.min(height / cellHeight, rowCount);
        visibleCount = Math.min(visibleRows * visibleColumns, cellCount);
        // Margins must come before createCells, which places cells with padX and gapX;
        // updateCursor then reads cells[selectedIndex], and computeStep uses the gaps.
        computeMargins();
        createCells();
        updateCursor();
        computeStep();
        halfColumns = visibleColumns / 2;
        halfRows = visibleRows / 2;
        // Only sprite-backed kinds get an image pool. For grid kinds its size on a full page
        // equals (visibleColumns+1)*(visibleRows+1): 3 by 2 visible gives 6+3+2+1 = 12 = 4*3, the
        // most cells updateVisibleRange exposes while scrolling. KIND_CURSOR adds 2, one slot past
        // each end of the strip.
        if (source != null) {
            needsRedraw = true;
            // while scrolling, one more row and column are drawn
            buffers = new Image[visibleCount + (kind == KIND_CURSOR ? 2 : visibleColumns + visibleRows + 1)];
            bufferGraphics = new Graphics[buffers.length];
            bufferIds = new int[buffers.length];
            bufferFree = new boolean[buffers.length];
            newBuffers = new Image[buffers.length];
            newBufferGraphics = new Graphics[buffers.length];
            newBufferIds = new int[buffers.length];
            // Every slot starts with its own image and id -1, so the first rebuild or refresh
            // renders every visible cell.
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = Image.createImage(cellWidth, cellHeight);
                bufferIds[i] = -1;
                bufferGraphics[i] = buffers[i].getGraphics();
                bufferFree[i] = true;
                newBuffers[i] = null;
                newBufferGraphics[i] = null;
                newBufferIds[i] = -1;
            }
        }
    }

    /**
     * Also zeroes the scroll offsets, so a new layout starts at the first page.
     */
    private void computeStep() {
        offsetRow = 0;
        offsetColumn = 0;
        stepX = cellWidth + gapX;
        stepY = cellHeight + gapY;
    }

    /**
     * Spreads the leftover width over the gaps and then centres the block using the rounding
     * remainder. Example: width 100, cells 30, 3 visible gives freeW 10, gapX 3, padX (10-6)/2 =
     * 2, so 2+30+3+30+3+30+2 = 100.
     */
    private void computeMargins() {
        int freeW = width - visibleColumns * cellWidth;
        int freeH = height - visibleRows * cellHeight;
        gapX = freeW / visibleColumns;
        gapY = freeH / visibleRows;
        padX = (freeW - gapX * (visibleColumns - 1)) / 2;
        padY = (freeH - gapY * (visibleRows - 1)) / 2;
    }

    /**
     * The cursor box sits one pixel inside the selected cell and is three pixels smaller;
     * drawCursor widens it back out.
     */
    private void updateCursor() {
        cursorX = cells[selectedIndex].x + 1;
        cursorY = cells[selectedIndex].y + 1;
        cursorWidth = cellWidth - 3;
        cursorHeight = cellHeight - 3;
    }

    /**
     * The first argument is not used. The shared cell colour goes to every cell only when there is
     * no per-cell colour array; bg and fc are read later by drawFrame and drawCursor.
     */
    public final void setColors(int ignored, int bg, int index, int color, int fc) {
        backgroundColor = bg;
        colorIndex = index;
        cellColor = color;
        focusColor = fc;
        if (cellValues == null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].setColor(colorIndex, cellColor);
            }
        }
    }

    /**
     * Walks row by row from the padded top-left corner, stepping gapX + cellWidth across and gapY
     * + cellHeight down, and stops as soon as cellCount cells exist, so the last row may be short.
     */
    private void createCells() {
        int x = 0;
        int y = 0;
        cells = new Widget[cellCount];
        boolean done = false;
        int idx = 0;
        y = top + padY;
        do {
            x = left + padX;
            for (int c = 0; c < columnCount; c++) {
                // Sprite kinds take the frame for the cell, remapped through cellIds when present.
                if (kind == KIND_INDEXED || kind == KIND_CURSOR) {
                    if (cellIds == null) {
                        cells[idx] = new Widget(x, y, cellWidth, cellHeight, 
                                                source.getFrame(idx), this);
                    } else {
                        cells[idx] = new Widget(x, y, cellWidth, cellHeight, 
                                                source.getFrame(cellIds[idx]), this);
                    }
                } else {
                    if (imageLoader != null) {
                        if (cellIds == null) {
                            cells[idx] = new Widget(x, y, cellWidth, cellHeight, 
                                                    imageLoader, idx, this);
                        } else {
                            cells[idx] = new Widget(x, y, cellWidth, cellHeight, 
                                                    imageLoader, cellIds[idx], this);
                        }
                    } else if (cellValues != null) {
                        cells[idx] = new Widget(x, y, cellWidth, cellHeight, this);
                        cells[idx].setColor(colorIndex, cellValues[idx]);
                    } else {
                        cells[idx] = new Widget(x, y, cellWidth, cellHeight, this);
                    }
                }
                // Without per-cell colours every cell gets the shared colour, which at first
                // layout still holds the field defaults until setColors is called.
                if (cellValues == null) {
                    cells[idx].setColor(colorIndex, cellColor);
                }
                idx++;
                if (idx >= cellCount) {
                    done = true;
                    break;
                }
                x = x + gapX + cellWidth;
            }
            y = y + gapY + cellHeight;
        } while (!done);
    }

    private void resetSelection() {
        selectedIndex = 0;
    }

    public final void pause() {
        ready = false;
    }

    /**
     * Grid kinds read the selection from row and column in row-major order; row 2, column 1 with 3
     * columns gives 7.
     */
    public final int getSelectedIndex() {
        if (kind != KIND_CURSOR) {
            return row * columnCount + column;
        }
        return selectedIndex;
    }

    /**
     * True when row and column address an existing cell; a short last row makes some positions
     * inside the column range invalid.
     */
    private boolean isValidIndex() {
        int idx = 0;
        idx = row * columnCount + column;
        if (idx < 0 || idx >= cellCount) {
            return false;
        }
        return true;
    }

    private void updateSelection() {
        selectedIndex = getSelectedIndex();
    }

    private void updateVisibleRange() {
        int prevFirstCol = 0;
        int prevFirstRow = 0;
        if (kind != KIND_CURSOR) {
            prevFirstCol = firstVisibleColumn;
            prevFirstRow = firstVisibleRow;
            firstVisibleColumn = offsetColumn;
            lastVisibleColumn = visibleColumns + offsetColumn;
            firstVisibleRow = offsetRow;
            lastVisibleRow = visibleRows + offsetRow;
            // While scrolling, if the first visible column or row differs from the previous
            // update, the range is widened by one on that side so cells near the edge keep drawing
            // and keep their images; offsetColumn moving from 2 to 3 gives first 3, decremented
            // back to 2.
            if (state == STATE_SCROLLING) {
                if (firstVisibleColumn != prevFirstCol) {
                    if (firstVisibleColumn - prevFirstCol > 0) {
                        firstVisibleColumn--;
                    } else {
                        lastVisibleColumn++;
                    }
                }
                if (firstVisibleRow != prevFirstRow) {
                    if (firstVisibleRow - prevFirstRow > 0) {
                        firstVisibleRow--;
                    } else {
                        lastVisibleRow++;
                    }
                }
            }
        } else {
            // KIND_CURSOR always uses one row of visibleColumns columns.
            firstVisibleColumn = 0;
            lastVisibleColumn = visibleColumns;
            firstVisibleRow = 0;
            lastVisibleRow = 1;
        }
    }

    /**
     * Jumps straight to the position for the current offsets without easing, which ends any
     * scroll.
     */
    public final void refresh() {
        targetX = -offsetColumn * stepX;
        targetY = -offsetRow * stepY;
        scrollX = targetX;
        scrollY = targetY;
        state = STATE_IDLE;
    }

    public final void setSelectedIndex(int i) {
        int d = 0;
        // Requests made while a scroll is in progress are ignored.
        if (state == STATE_IDLE) {
            if (kind != KIND_CURSOR) {
                halfColumns = visibleColumns / 2;
                halfRows = visibleRows / 2;
                // With 3 columns and 10 cells, i = 11 gives column 2, row 3, which is past the
                // end, so the selection clamps to the last cell (column 0, row 3). A negative i
                // leaves a negative column or row, and the selection resets to cell 0.
                column = i % columnCount;
                row = i / columnCount;
                if (!isValidIndex()) {
                    if (column >= 0 && row >= 0) {
                        column = (cellCount - 1) % columnCount;
                        row = (cellCount - 1) / columnCount;
                    } else {
                        offsetColumn = 0;
                        offsetRow = 0;
                        column = 0;
                        row = 0;
                    }
                }
                // Keeps the selection roughly centred: the view shifts once the column passes
                // halfColumns, and is capped so the last page still fills the view; 10 rows, 4
                // visible, row 9 gives offsetRow 7, capped to 6.
                offsetColumn = column > halfColumns ? column - halfColumns : 0;
                offsetRow = row > halfRows ? row - halfRows : 0;
                if (offsetRow > rowCount - visibleRows) {
                    offsetRow = rowCount - visibleRows;
                }
                if (offsetColumn > columnCount - visibleColumns) {
                    offsetColumn = columnCount - visibleColumns;
                }
            } else {
                // d is the signed step from the old index to the new one, taken before wrapping,
                // so going from 0 to -1 gives d = 1 and selectedIndex cellCount-1; wrapping
                // corrects only one pass past either end.
                d = selectedIndex - i;
                selectedIndex = i;
                if (selectedIndex < 0) {
                    selectedIndex = cellCount + selectedIndex;
                }
                if (selectedIndex >= cellCount) {
                    selectedIndex -= cellCount;
                }
                // finishScroll turns d into a slide of d slots, with target -d*stepX.
                offsetColumn = d;
                column = selectedIndex;
            }
        }
    }

    /**
     * X moves three quarters of the remaining distance per update (two halvings) and Y moves half,
     * with integer division truncating toward zero; scrollX 0 with targetX -100 goes to -50, then
     * -75. Snapping within 2 pixels covers the cases where truncation would stop one pixel short.
     */
    private void animateScroll() {
        int newScrollX = scrollX;
        int newScrollY = scrollY;
        newScrollX = 0;
        newScrollY = 0;
        targetX = -offsetColumn * stepX;
        targetY = -offsetRow * stepY;
        newScrollX = (targetX + scrollX) / 2;
        newScrollY = (targetY + scrollY) / 2;
        newScrollX = (newScrollX + targetX) / 2;
        if (scrollX < targetX) {
            scrollX = newScrollX;
        } else if (scrollX > targetX) {
            scrollX = newScrollX;
        } else {
            scrollX = targetX;
        }
        if (Math.abs(scrollX - targetX) < 2) {
            scrollX = targetX;
        }
        if (scrollY < targetY) {
            scrollY = newScrollY;
        } else if (scrollY > targetY) {
            scrollY = newScrollY;
        } else {
            scrollY = targetY;
        }
        if (Math.abs(scrollY - targetY) < 2) {
            scrollY = targetY;
        }
        // state follows whether either axis is still moving.
        if (scrollX != targetX || scrollY != targetY) {
            state = STATE_SCROLLING;
        } else {
            state = STATE_IDLE;
        }
    }

    /**
     * KIND_CURSOR only slides horizontally, easing scrollX in the same three-quarter steps. When
     * it arrives, a finished scroll requests a rebuild and scroll and offset return to zero: the
     * strip always rests at zero and shows the new selection by rearranging images under
     * focusSlot.
     */
    private void finishScroll() {
        int newScrollX = 0;
        newScrollX = scrollX;
        targetX = -offsetColumn * stepX;
        newScrollX = (targetX + scrollX) / 2;
        newScrollX = (newScrollX + targetX) / 2;
        if (scrollX < targetX) {
            scrollX = newScrollX;
        } else if (scrollX > targetX) {
            scrollX = newScrollX;
        } else {
            scrollX = targetX;
        }
        if (Math.abs(scrollX - targetX) < 2) {
            scrollX = targetX;
        }
        if (scrollX != targetX) {
            state = STATE_SCROLLING;
        } else {
            if (state == STATE_SCROLLING) {
                needsRedraw = true;
            }
            state = STATE_IDLE;
            scrollX = 0;
            targetX = 0;
            offsetColumn = 0;
        }
    }

    private void updateCursorPosition() {
        if (kind != KIND_CURSOR) {
            cursorX = cells[selectedIndex].x + 1;
            cursorY = cells[selectedIndex].y + 1;
        } else {
            // paint draws slot k at left + padX - cellWidth + k*(cellWidth + gapX), which is this
            // x minus 1 when k = focusSlot, so the cursor frames that slot.
            cursorX = left + padX + (focusSlot - 1) * cellWidth + focusSlot * gapX + 1;
            cursorY = cells[0].y + 1;
        }
    }

    /**
     * Returns the first unclaimed pool image, or -1 when all are claimed.
     */
    private int findFreeBuffer() {
        int i = 0;
        for (i = 0; i < bufferFree.length; i++) {
            if (bufferFree[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps by one cellCount only, so it holds for -cellCount <= i < 2*cellCount; with 5 cells, -1
     * gives 4 and 6 gives 1.
     */
    private int wrapIndex(int i) {
        if (i < 0) {
            return cellCount + i;
        }
        if (i >= cellCount) {
            return i - cellCount;
        }
        return i;
    }

    /**
     * Moves an image from old slot src to new slot dst and empties the old slot, so it can't be
     * handed out twice and takeBuffer only sees images still unused.
     */
    private void moveBuffer(int id, int src, int dst) {
        newBuffers[dst] = buffers[src];
        newBufferGraphics[dst] = bufferGraphics[src];
        newBufferIds[dst] = id;
        buffers[src] = null;
        bufferGraphics[src] = null;
        bufferIds[src] = -1;
    }

    /**
     * Keeps an image already rendered for cell id, preferring its current slot; if no old slot
     * holds id, the new slot stays -1 for rebuildBuffers to render.
     */
    private void assignBuffer(int id, int slot) {
        if (id == bufferIds[slot]) {
            moveBuffer(id, slot, slot);
            return;
        }
        for (int i = 0; i < bufferIds.length; i++) {
            if (id == bufferIds[i]) {
                moveBuffer(id, i, slot);
                return;
            }
        }
    }

    // Slots up to focusSlot hold the selected cell and those after it,
    // the remaining slots hold the cells before it, wrapping around.
    private void mapBuffers() {
        int i = 0;
        int d = 0;
        d = selectedIndex;
        for (i = focusSlot; i >= 0; i--) {
            assignBuffer(wrapIndex(d), i);
            d++;
        }
        d = selectedIndex - 1;
        for (i = focusSlot + 1; i < buffers.length; i++) {
            assignBuffer(wrapIndex(d), i);
            d--;
        }
    }

    /**
     * Hands the first image not yet moved to a new slot; its contents are stale and get redrawn.
     * Each move takes one old image and fills one new slot, so while the pool is full a spare is
     * always left.
     */
    private void takeBuffer(int slot) {
        for (int i = 0; i < bufferIds.length; i++) {
            if (bufferGraphics[i] != null) {
                newBuffers[slot] = buffers[i];
                newBufferGraphics[slot] = bufferGraphics[i];
                buffers[i] = null;
                bufferGraphics[i] = null;
                bufferIds[i] = -1;
                return;
            }
        }
    }

    // Reuses already rendered images where possible and renders the cells
    // that became visible into the leftover images.
    private void rebuildBuffers() {
        int i = 0;
        int p = 0;
        int d = 0;
        // Fresh target arrays each time, all cleared to empty.
        newBuffers = null;
        newBufferGraphics = null;
        newBufferIds = null;
        newBuffers = new Image[buffers.length];
        newBufferGraphics = new Graphics[buffers.length];
        newBufferIds = new int[buffers.length];
        for (i = 0; i < buffers.length; i++) {
            newBuffers[i] = null;
            newBufferGraphics[i] = null;
            newBufferIds[i] = -1;
        }
        // The reuse pass runs first, so takeBuffer only gets images no shown cell still needs.
        mapBuffers();
        d = selectedIndex;
        // Same slot order as mapBuffers; each slot still empty gets a spare image with cell p's
        // frame fitted and drawn into it.
        for (i = focusSlot; i >= 0; i--) {
            p = wrapIndex(d);
            if (newBufferIds[i] == -1) {
                takeBuffer(i);
                source.getFrame(p).resetTransform();
                GameUtils.fitAspect(cells[p].icon, PuzzleEditor.buttonSize);
                cells[p].drawLabel(newBufferGraphics[i], 0, 0);
                newBufferIds[i] = p;
            }
            d++;
        }
        d = selectedIndex - 1;
        for (i = focusSlot + 1; i < buffers.length; i++) {
            p = wrapIndex(d);
            if (newBufferIds[i] == -1) {
                takeBuffer(i);
                source.getFrame(p).resetTransform();
                GameUtils.fitAspect(cells[p].icon, PuzzleEditor.buttonSize);
                cells[p].drawLabel(newBufferGraphics[i], 0, 0);
                newBufferIds[i] = p;
            }
            d--;
        }
        // The filled target arrays become the pool.
        buffers = newBuffers;
        bufferGraphics = newBufferGraphics;
        bufferIds = newBufferIds;
        newBuffers = null;
        newBufferGraphics = null;
    }

    private void refreshBuffers() {
        int i = 0;
        int i2 = 0;
        int freeBuffer = 0;
        if (kind != KIND_CURSOR) {
            // Grid kinds visit every cell: a visible cell without an image claims a free pool
            // image and renders its frame once, and a hidden cell gives its image back. A cell
            // keeps its image for as long as it stays visible.
            for (i = 0; i < rowCount; i++) {
                for (i2 = 0; i2 < columnCount; i2++) {
                    int cellIdx = i * columnCount + i2;
                    if (cellIdx >= cellCount) {
                        // the last row may be only partly filled
                        continue;
                    }
                    // cellIds maps the cell to its sprite frame; the cell itself is still
                    // addressed by cellIdx.
                    int buf = cellIds == null ? cellIdx : cellIds[cellIdx];
                    if (i >= firstVisibleRow && i < lastVisibleRow && 
                        i2 >= firstVisibleColumn && i2 < lastVisibleColumn) {
                        freeBuffer = findFreeBuffer();
                        if (cells[cellIdx].image == null) {
                            source.getFrame(buf).resetTransform();
                            GameUtils.fitAspect(cells[cellIdx].icon, PuzzleEditor.buttonSize);
                            cells[cellIdx].image = buffers[freeBuffer];
                            cells[cellIdx].graphics = cells[cellIdx].image.getGraphics();
                            cells[cellIdx].bufferIndex = freeBuffer;
                            cells[cellIdx].drawLabel(cells[cellIdx].graphics, 0, 0);
                            bufferFree[freeBuffer] = false;
                        }
                    } else {
                        if (cells[cellIdx].image != null) {
                            bufferFree[cells[cellIdx].bufferIndex] = true;
                        }
                        cells[cellIdx].image = null;
                        cells[cellIdx].graphics = null;
                    }
                }
            }
        } else {
            // KIND_CURSOR rebuilds only when idle; a request made mid-scroll is dropped, and
            // finishScroll raises a new one when the scroll ends.
            if (needsRedraw && state == STATE_IDLE) {
                rebuildBuffers();
            }
            needsRedraw = false;
        }
    }

    /**
     * Only the selected cell, and only while idle, gets focusOffset; all others go back to 0 so a
     * previous selection drops back.
     */
    private void updateFocusOffsets() {
        int i = 0;
        if (kind != KIND_CURSOR) {
            for (i = 0; i < cells.length; i++) {
                cells[i].offset = 0;
                if (i == selectedIndex && state == STATE_IDLE) {
                    cells[i].offset = focusOffset;
                }
            }
        }
    }

    /**
     * Per-frame step where order matters: scrolling sets state, which the focus offsets and
     * visible range read, and the visible range decides which cells refreshBuffers renders. Kinds
     * without a sprite skip buffering.
     */
    public final void update() {
        if (kind != KIND_CURSOR) {
            animateScroll();
        } else {
            finishScroll();
        }
        updateSelection();
        updateCursorPosition();
        updateFocusOffsets();
        updateVisibleRange();
        if (kind == KIND_INDEXED || kind == KIND_CURSOR) {
            refreshBuffers();
        }
    }

    /**
     * Draws two nested rectangles: the outer one in focusColor starts one pixel left of and above
     * the cell and is cellWidth by cellHeight, and the inner one sits a pixel inside it in an
     * adjusted shade. Grid kinds follow the scroll and the focus offset; KIND_CURSOR draws only
     * when idle.
     */
    private void drawCursor(Graphics g) {
        if (kind != KIND_CURSOR) {
            if (direction == DIR_VERTICAL) {
                g.setColor(focusColor);
                g.drawRect(cursorX + scrollX - 2, 
                           cursorY + scrollY + cells[selectedIndex].offset - 2, 
                           cursorWidth - 1 + 4, cursorHeight - 1 + 4);
                g.setColor(GameUtils.adjustBrightness(focusColor, 100));
                g.drawRect(cursorX + scrollX + 1 - 2, 
                           cursorY + scrollY + cells[selectedIndex].offset + 1 - 2, 
                           cursorWidth - 1 - 2 + 4, cursorHeight - 1 - 2 + 4);
            } else if (direction == DIR_HORIZONTAL) {
                g.setColor(focusColor);
                g.drawRect(cursorX + scrollX + cells[selectedIndex].offset - 2, 
                           cursorY + scrollY - 2, cursorWidth - 1 + 4, cursorHeight - 1 + 4);
                g.setColor(GameUtils.adjustBrightness(focusColor, 100));
                g.drawRect(cursorX + scrollX + cells[selectedIndex].offset + 1 - 2, 
                           cursorY + scrollY + 1 - 2, cursorWidth - 1 - 2 + 4, 
                           cursorHeight - 1 - 2 + 4);
            }
        } else {
            if (state == STATE_IDLE) {
                g.setColor(focusColor);
                g.drawRect(cursorX - 2, cursorY + cells[0].offset - 2, 
                           cursorWidth - 1 + 4, cursorHeight - 1 + 4);
                g.setColor(GameUtils.adjustBrightness(focusColor, 100));
                g.drawRect(cursorX + 1 - 2, cursorY + cells[0].offset + 1 - 2, 
                           cursorWidth - 1 - 2 + 4, cursorHeight - 1 - 2 + 4);
            }
        }
    }

    /**
     * Vertical grids fill a rounded background that overhangs left and right by cornerRadius/2,
     * horizontal grids one that overhangs top and bottom; the outline then extends one pixel past
     * the other pair of edges.
     */
    private void drawFrame(Graphics g) {
        if (direction == DIR_VERTICAL) {
            g.setColor(GameUtils.adjustBrightness(backgroundColor, 0));
            g.fillRoundRect(left - cornerRadius / 2, top, width + cornerRadius, 
                            height, cornerRadius, cornerRadius);
            g.setColor(GameUtils.adjustBrightness(backgroundColor, 100));
            g.drawRoundRect(left - cornerRadius / 2, top - 1, width + cornerRadius, 
                            height + 2, cornerRadius, cornerRadius);
        } else if (direction == DIR_HORIZONTAL) {
            g.setColor(backgroundColor);
            g.fillRoundRect(left, top - cornerRadius / 2, width, height + cornerRadius, 
                            cornerRadius, cornerRadius);
            g.setColor(GameUtils.adjustBrightness(backgroundColor, 100));
            g.drawRoundRect(left - 1, top - cornerRadius / 2, width + 2, 
                            height + cornerRadius, cornerRadius, cornerRadius);
        }
    }

    public final void paint(Graphics g) throws Exception {
        int xx = 0;
        int yy = 0;
        drawFrame(g);
        // While scrolling, cells partly outside the area are clipped to it.
        if (state == STATE_SCROLLING) {
            g.setClip(left, top, width, height);
        }
        if (kind != KIND_CURSOR) {
            // Draws from the last visible cell back to the first, skipping the selection; while
            // scrolling the range can reach one past the grid, hence the bounds checks.
            for (int i = lastVisibleRow - 1; i >= firstVisibleRow; i--) {
                for (int i2 = lastVisibleColumn - 1; i2 >= firstVisibleColumn; i2--) {
                    if (i2 >= 0 && i2 < columnCount && i >= 0 && i < rowCount) {
                        int currentIndex = i * columnCount + i2;
                        if (currentIndex >= 0 && currentIndex < cellCount) {
                            if (currentIndex != selectedIndex) {
                                cells[currentIndex].drawWithLayout(g, scrollX, scrollY);
                            }
                        }
                    }
                }
            }
            // The clip is lifted before the selected cell is drawn last, so it lies on top and its
            // focusOffset may extend past the area.
            g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
            cells[selectedIndex].drawWithLayout(g, scrollX, scrollY);
        } else {
            int i = 0;
            // The strip starts one cell width left of the first padded position, so slot 0 is
            // mostly hidden and slides in during a scroll; the strip is always clipped to the
            // area.
            xx = left + padX - cellWidth;
            yy = top + padY;
            g.setClip(left, top, width, height);
            int count = 0;
            if (state == STATE_IDLE) {
                count = buffers.length;
            } else {
                count = buffers.length;
            }
            for (i = 0; i < count; i++) {
                g.drawImage(buffers[i], xx + scrollX, yy + scrollY, Graphics.TOP | Graphics.LEFT);
                xx += cellWidth + gapX;
            }
        }
        // Full-canvas clip for the cursor, whose outer rectangle reaches a pixel outside its cell.
        g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        drawCursor(g);
    }
}
