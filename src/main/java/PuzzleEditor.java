/*
 * Runs an avatar editor as a state machine driven by the frame loop in onEnter, which each frame
 * resets button tints, turns recorded key slots into moves and actions, applies a delayed variant
 * or colour change, updates panels or runs the modal menu, and repaints. The phase field picks
 * loading, editing or menu, and subPhase picks part browsing (0), the tool list (1), an adjustment
 * tool (2 to 7) or the colour palette (8). Edits go straight into the shared AvatarRenderer.params
 * and AvatarRenderer.colors arrays. Those arrays are snapshotted when a tool opens so back can
 * undo. Sprites and layout must be ready before the panels and the renderer are built.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Avatar editor screen. Uses PagedGrid panels for part, tool and colour
 * selection and an OptionMenu for the editor menu.
 */
public final class PuzzleEditor extends BaseScreen {

	// Tool sets offered for the selected part; each value is a tool id (see handleSelect)
	private final int[] toolsBasicColor = { 0, 1, 2, 3, 6 };
	/**
	 * Tool ids map to a subPhase in handleSelect: 0 moves (5), 1 to 3 nudge params rows 2 to 4 (2
	 * to 4), 4 rotates (7), 5 resizes (6) and 6 opens the palette (8).
	 */
	private final int[] toolsRotate = { 0, 1, 2, 3, 4 };
	private final int[] toolsRotateColor = { 0, 1, 2, 3, 4, 6 };
	private final int[] toolsRotateSize = { 0, 1, 2, 3, 4, 5 };
	private final int[] toolsAll = { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Packed colour values shown by the palette panel; handleSelect copies the chosen entry into
	 * AvatarRenderer.colors and keeps its index in a Game.colorSlot field so the palette reopens
	 * on it.
	 */
	public static final int[] colorPalette = { 16767403, 16765061, 15840863, 14851385, 9196032, 6700032,
			4138240, 14417841, 12779387, 11009855, 9109248, 5082880, 3366400, 1782272, 11993078, 5373929,
			49407, 34008, 22232, 13959, 7497, 16763817, 16760209, 16756086, 16748098, 15426827, 11486720,
			7482880, 16752521, 16742489, 16731685, 16723968, 14166272, 11805184, 7476736, 16775857,
			16775035, 16773385, 16760832, 16747008, 11681536, 7415808, 15507711, 15039487, 12341503,
			13503743, 11272407, 7078023, 3932235, 16711422, 14408667, 12105912, 8224125, 5723991, 3421236,
			65793 };

	private int stepCount;
	/**
	 * 0 while loading, when onPaint draws the loading band; 1 while editing, when keys are
	 * processed; 3 while the menu runs. onPaint also draws the editor for 4.
	 */
	private int phase;
	/**
	 * Editing state: 0 browse parts and variants, 1 choose a tool, 5 move, 2 to 4 nudge params
	 * rows 2 to 4, 6 resize, 7 rotate, 8 pick a colour.
	 */
	private int subPhase;

	public int originX;
	public int bottomBarHeight;
	public int centerX;
	public int centerY;
	public int boardHeight;
	public int boardWidth;
	public int gridHeight2;
	public int halfWidth;
	public int halfHeight;
	/**
	 * Set by runMenu as the editor ends: 0, -1000, 2, or 12 after a saved avatar is picked, whose
	 * position in Game.savedNames goes into selectedIndex.
	 */
	public int exitCode;
	public int selectedIndex;
	/**
	 * Static, so resetState must clear it before each loop; once true, the onEnter loop ends after
	 * the current frame.
	 */
	public static boolean finished;

	private int[] titleBand;
	public static int leftMargin;
	public static int topMargin;
	public static int shadowOffset;
	public static int buttonSize;
	/**
	 * Tool ids for the current part, indexed by toolPanel position; selectToolSet replaces it and
	 * handleSelect reads it to open the tool.
	 */
	public static int[] activeIndexes;

	private static Sprite selectionIcon;
	private static Sprite okButton;
	public static Sprite navigationIcons;
	public static Sprite toolButtons;
	private static Sprite cartoonPieceButtons;
	private static Sprite[] toolSprites;
	private static Sprite moreLessButtons;
	private static Sprite movingButtons;
	private static Sprite rotateButtons;

	private int cellCount;
	private int cellWidth;
	private int cellHeight;

	private int moreRightX;
	private int lessLeftX;
	private int rotateLeftX;
	private int rotateRightX;

	private int movingX0;
	private int movingX1;
	private int movingX2;
	private int movingX3;
	private int movingY0;
	private int movingY1;
	private int movingY2;
	private int movingY3;
	private int okX;
	private int okY;
	private int moreTopY;
	private int lessY;
	private int rotateY;

	private int gridX;
	private int gridY;
	private int gridWidth;
	private int gridHeight;
	private int gridCols;
	private int gridRows;
	private int selectX;
	private int selectY;
	private int selectWidth;
	private int selectHeight;
	private int pageCount;
	private int pageRows;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int listHeightCells;
	private int listRows;

	/**
	 * Hold counts below dragThreshold move by the base step only; from it on, half the count is
	 * added (see moveUp).
	 */
	private int dragThreshold;
	private int stepSmall;
	private int rotateStep;
	private int adjustStep;
	private int sizeStep;
	/**
	 * Rows 2 to 4 are clamped to plus or minus maxAdjust; adjustStep and maxAdjust both come from
	 * GameUtils.fixedDivide, so they share one scale and a limit is about 175 presses from zero
	 * (7/2 divided by 1/50).
	 */
	private int maxAdjust;

	private int boardX;
	private int boardY;
	/**
	 * Last variant applied for each of the 14 parts; applyPendingSlider compares the slider with
	 * it, handleSelect uses it to spot a repeated confirm, and onPaint puts the selection icon on
	 * its cell.
	 */
	private int lastValues[];
	/**
	 * highlightTint marks a button acted on in this frame; selectedTint is the resting colour read
	 * in setupPanels and restored by resetButtonTints.
	 */
	private int highlightTint;
	private int selectedTint;

	/**
	 * Static so createBoard and releaseResources can swap or drop it; all drawing of the avatar
	 * goes through it.
	 */
	private static AvatarRenderer currentBoard;

	private PagedGrid pieceSelector;
	private PagedGrid sliderPanel;
	private PagedGrid toolPanel;
	private PagedGrid numberPanel;
	/**
	 * pieceSelector while subPhase is 0 and toolPanel while it is 1; moveLeft and moveRight act
	 * only when it is idle.
	 */
	private PagedGrid activePanel;

	/**
	 * True once a variant has been applied and shown; a second confirm of the same variant then
	 * opens the tool list, and onPaint draws the selection icon.
	 */
	private boolean pendingChange;

	/**
	 * Snapshot of params and colors taken when a tool opens; handleBack copies it back to undo.
	 */
	private int[] savedCounts;
	private int[][] savedLevelGrid;
	private int[] levelCounts;
	private int[][] levelGrid;
	private static String[] menuItems;
	private String levelName;
	private static int[] menuIds;

	/**
	 * Set by edits and cleared after saving; runMenu offers to save before leaving while it is
	 * set.
	 */
	private boolean dirty;
	/**
	 * Set by changes inside an open tool and cleared by updateScreen in subPhases 0 and 1; it
	 * makes back undo and switches the navigation icon to cancel.
	 */
	private boolean redrawPending;
	/**
	 * Restarted by each input; applyPendingSlider waits until 500 ms have passed since the last
	 * restart.
	 */
	private Stopwatch timer;

	/**
	 * Keeps the arrays by reference: setupPanels makes levelCounts the shared
	 * AvatarRenderer.colors, so colour edits land in the caller's array, and the renderer is built
	 * from levelGrid.
	 */
	public PuzzleEditor(int[][] newLevelGrid, int[] newCounts, String newName) {
		this.levelGrid = newLevelGrid;
		this.levelCounts = newCounts;
		this.levelName = newName;
	}

	/**
	 * Called when Game switches to this screen. Initialises the editor from
	 * the current board grid and entry counts, then runs the main loop.
	 */
	public final void onEnter() throws Exception {
		busy = false;
		// The band must exist before phase 0 frames pass it to drawLoadingScreen.
		createTitleBand();
		busy = true;
		phase = 0;
		// Order matters: loadSprites must run before setupPanels, which reads a sprite colour and
		// scales every sprite before laying out against their sizes.
		buildMenu();
		loadSprites();
		setupPanels();
		busy = false;
		// finished is static and stays true after a previous session ended, so it is cleared here
		// before the loop.
		resetState();
		updatePanels();
		busy = true;
		// Loading is done: phase 1 enables key handling and subPhase 0 starts on part browsing.
		phase = 1;
		subPhase = 0;
		GameUtils.fadeOut(this, 0xffffff);
		// Tints are reset first so only handlers in this frame can highlight a button, keys are
		// read only in phase 1, and painting comes after every state change.
		do {
			FrameDelay.markTime();
			stepCount += 1;
			resetButtonTints();
			if (phase == 1) {
				processKeys();
			}
			applyPendingSlider();
			updateScreen();
			refreshDisplay();
			FrameDelay.sleepUntilFrame(100);
		} while (!(finished));
		GameUtils.fadeIn(this, 0xffffff);
		// A later onEnter loads the sprites and builds the renderer again.
		releaseResources();
		busy = false;
	}

	/** Loads the editor's button sprites. */
	private static void loadSprites() throws Exception {
		GameUtils.collectGarbage();
		// Every sprite field is static and is cleared by releaseResources.
		selectionIcon = new Sprite(FrameDelay.readFile("selectionIcon.vgg"));
		okButton = new Sprite(FrameDelay.readFile("okButton.vgg"));
		toolButtons = new Sprite(FrameDelay.readFile("toolButtons.vgg"));
		moreLessButtons = new Sprite(FrameDelay.readFile("moreLessButtons.vgg"));
		movingButtons = new Sprite(FrameDelay.readFile("movingButtons.vgg"));
		rotateButtons = new Sprite(FrameDelay.readFile("rotateButtons.vgg"));
		navigationIcons = new Sprite(FrameDelay.readFile("navigationIcons.vgg"));
		cartoonPieceButtons = new Sprite(FrameDelay
				.readFile("cartoonPieceButtons.vgg"));
		GameUtils.collectGarbage();

	}

	/**
	 * Scales sprites and creates panels for the part-selection, slider,
	 * tool, and colour-picker screens.
	 */
	private void setupPanels() throws Exception {
		System.gc();
		highlightTint = 16776960;
		// Read before any tinting, so it holds the resting colour that resetButtonTints restores
		// each frame.
		selectedTint = moreLessButtons.getFrame(0).getLayer(
				"c1").color;
		// buttonSize and cellWidth come from the clip width, so this must precede the scaling and
		// layout below.
		computeCellSize();
		GameUtils.collectGarbage();
		// At clipWidth 240: cellWidth 240/7 = 34 and shadowOffset 1, so buttons are scaled to 32
		// by 32 and the navigation icons to 64/3 = 21.
		GameUtils.scaleAll(selectionIcon, buttonSize, buttonSize);
		GameUtils.scaleAll(okButton, buttonSize, buttonSize);
		GameUtils.scaleAll(toolButtons, buttonSize, buttonSize);
		GameUtils.scaleAll(cartoonPieceButtons, buttonSize, buttonSize);
		GameUtils.scaleAll(moreLessButtons, buttonSize, buttonSize);
		GameUtils.scaleAll(movingButtons, buttonSize, buttonSize);
		GameUtils.scaleAll(rotateButtons, buttonSize, buttonSize);
		GameUtils.scaleAll(navigationIcons, (2 * buttonSize) / 3,
				(2 * buttonSize) / 3);
		// computeLayout also calls computeBoardArea; the second call yields the same values, since
		// its inputs do not change in between.
		computeLayout();
		computeBoardArea();
		// The renderer is anchored at the board's horizontal centre and its bottom edge.
		boardX = centerX;
		boardY = boardHeight;
		currentBoard = new AvatarRenderer(Constants.avatarScale, boardX, boardY, originX,
				bottomBarHeight, boardWidth, gridHeight2, levelGrid, levelCounts);
		GameUtils.collectGarbage();
		// One sprite per part in pieceSelector order, so toolSprites[part] is the sprite whose
		// variants the slider column shows.
		toolSprites = new Sprite[] { AvatarRenderer.parts[0],
				AvatarRenderer.parts[1], AvatarRenderer.parts[2],
				AvatarRenderer.parts[3], AvatarRenderer.parts[4],
				AvatarRenderer.parts[5], AvatarRenderer.parts[6],
				AvatarRenderer.parts[7], AvatarRenderer.parts[8],
				AvatarRenderer.parts[9], AvatarRenderer.parts[10],
				AvatarRenderer.parts[11], AvatarRenderer.parts[12],
				AvatarRenderer.parts[13] };
		// Part strip on the bottom row, variant column at the right edge and tool list centred on
		// the bottom row; the colour panel starts empty and is built when the palette opens.
		pieceSelector = new PagedGrid(selectX, selectY, selectWidth,
				selectHeight, cellWidth, cellHeight,
				cartoonPieceButtons, pageCount, PagedGrid.DIR_VERTICAL);
		sliderPanel = new PagedGrid(gridX, gridY, gridWidth, gridHeight,
				cellWidth, cellHeight,
				toolSprites[0], PagedGrid.DIR_HORIZONTAL);
		toolPanel = new PagedGrid(listX, listY, listWidth, listHeight,
				cellWidth, cellHeight,
				toolButtons, selectToolSet(),
				PagedGrid.DIR_VERTICAL);
		numberPanel = new PagedGrid();
		pieceSelector.setColors(2819665, 2819665,
				2819665, 2819665, 16776960);
		sliderPanel.setColors(6237842, 6237842,
				6237842, 6237842, 65453);
		toolPanel.setColors(2819665, 2819665,
				2819665, 2819665, 16776960);
		// Only the part strip and the slider start active; handleNext enables the tool list.
		toolPanel.ready = false;
		activePanel = pieceSelector;
		maxAdjust = GameUtils.fixedDivide(7, 2);
		// Steps scale with width relative to 240 pixels and never drop below 1: at 480 wide the
		// move step is 2 and the rotate step 8.
		stepSmall = Math.max((1 * MainCanvas.clipWidth) / 240, 1);
		rotateStep = Math.max((4 * MainCanvas.clipWidth) / 240, 1);
		sizeStep = Math.max((1 * MainCanvas.clipWidth) / 240, 1);
		adjustStep = GameUtils.fixedDivide(1, 50);
		dragThreshold = 5;
		// 9 rows by 14 parts covers params rows 0 to 8, the rows the tools edit, for each part.
		savedLevelGrid = new int[9][14];
		savedCounts = new int[levelCounts.length];
		pendingChange = false;
		lastValues = new int[14];
		GameUtils.fillArray(lastValues, 0);
		GameUtils.collectGarbage();
		// Makes the editor's colour array the one the renderer reads; snapshots and palette picks
		// all go through this reference.
		AvatarRenderer.colors = levelCounts;
		GameUtils.collectGarbage();
		// Every part is drawn once into the offscreen buffer so the first frame shows the whole
		// avatar.
		GameUtils.fillBooleanArray(currentBoard.visible, true);
		currentBoard.draw(AvatarRenderer.bufferGraphics, originX, bottomBarHeight,
				true);
		GameUtils.collectGarbage();
		return;
	}

	/** Resets key state, the editor flags and the input timer. */
	private void resetState() throws Exception {
		System.gc();
		// Drops key slots left from an earlier screen so no stale press acts in the first frame.
		SlotTable.reset();
		finished = false;
		dirty = false;
		redrawPending = false;
		timer = new Stopwatch();
	}

	/** Builds the accent gradient band shown during loading. */
	private void createTitleBand() {
		// A band centerX wide and 4 high, starting a quarter of the screen in and centred
		// vertically; with centerX 120 it runs from x 60 to 180.
		titleBand = GameUtils.createAnimationFrames(
				(MainCanvas.centerX -
						(MainCanvas.centerX / 2)), MainCanvas.centerY - 3,
				MainCanvas.centerX, 4,
				GameUtils.adjustBrightness(14267903, -50),
				14483456,
				10);
		// onPaint passes gcRequests to drawLoadingScreen together with the band.
		GameUtils.gcRequests = -1;
	}

	/**
	 * Replaces {@link #currentBoard} with a new sized instance and draws it
	 * to the offscreen buffer. Used when exporting a snapshot at a given size.
	 */
	private void createBoard(int scale, int rendererX,
			int rendererY, int drawX, int drawY, int width, int height) throws Exception {
		// The old renderer is released first so its buffer and the new one are not held together.
		if (currentBoard != null) {
			currentBoard.release();
			currentBoard = null;
		}
		System.gc();
		int phase = this.phase;
		currentBoard = new AvatarRenderer(scale, rendererX,
				rendererY, drawX, drawY, width, height, levelGrid,
				levelCounts);
		// All parts are made visible again, undoing any hiding by updatePartVisibility.
		GameUtils.fillBooleanArray(currentBoard.visible, true);
		currentBoard.draw(AvatarRenderer.bufferGraphics, drawX, drawY, true);
		this.phase = phase;
	}

	/**
	 * Computes the board region left of the slider panel and between the
	 * title bar and the bottom panels.
	 */
	private void computeBoardArea() {
		// Ends one pixel left of the slider column: with gridX 206 the board is 205 wide.
		boardWidth = gridX - 1;
		if (Game.titleBitmap != null) {
			// The height is what remains below the top bitmap and above the bottom row of cells;
			// titleBitmap's height is used when present, else cornerBitmap's.
			gridHeight2 = MainCanvas.clipHeight
					- Game.titleBitmap.frameHeight(0) - cellHeight
					- topMargin;
			bottomBarHeight = Game.titleBitmap.frameHeight(0);
		} else {
			gridHeight2 = MainCanvas.clipHeight
					- Game.cornerBitmap.frameHeight(0) - cellHeight
					- topMargin;
			bottomBarHeight = Game.cornerBitmap.frameHeight(0);
		}
		originX = 1;
		// boardHeight is the board's bottom edge, not its height: top offset plus area height.
		boardHeight = bottomBarHeight + gridHeight2;
		halfWidth = boardWidth / 2;
		halfHeight = gridHeight2 / 2;
		centerX = originX + halfWidth;
		centerY = bottomBarHeight + halfHeight;
	}

	/** Computes button cell dimensions and margins from clip size. */
	private void computeCellSize() {
		topMargin = 0;
		leftMargin = 0;
		shadowOffset = (1 * MainCanvas.clipWidth) / 240;
		cellCount = 7;
		// Seven square cells span the full width, and buttons leave shadowOffset on each side; at
		// 240 wide that gives 34-pixel cells and 32-pixel buttons.
		cellWidth = (MainCanvas.clipWidth - (2 * leftMargin)) / cellCount;
		cellHeight = cellWidth;
		buttonSize = cellWidth - (2 * shadowOffset);
	}

	/** Computes panel and button positions from layout metrics. */
	private void computeLayout() {
		gridCols = 1;
		// Slider column: one cell wide at the right edge, with as many rows as fit after two cell
		// heights are reserved. At 240 by 320: (320 - 68) / 34 = 7 rows, spanning y 48 to 286 at x
		// 206.
		gridRows = (MainCanvas.clipHeight - (2 * topMargin) - (2 * cellHeight))
				/ cellHeight;
		gridWidth = gridCols * cellWidth;
		gridHeight = gridRows * cellHeight;
		gridX = (MainCanvas.clipWidth - gridWidth) - leftMargin;
		gridY = (MainCanvas.clipHeight - cellHeight) - topMargin - gridHeight;
		// Tool list: five cells centred on the bottom row; with centerX 120 it spans x 35 to 205
		// at y 286.
		listHeightCells = cellCount - 2;
		listRows = 1;
		listWidth = listHeightCells * cellWidth;
		listHeight = listRows * cellHeight;
		listX = MainCanvas.centerX - listWidth / 2;
		listY = (MainCanvas.clipHeight - cellHeight) - topMargin;
		// Part strip: five cells on the bottom row whose right end lines up with the slider
		// column's; at 240 wide selectX is 206 + 34 - 170 = 70.
		pageCount = cellCount - 2;
		pageRows = 1;
		selectWidth = pageCount * cellWidth;
		selectHeight = pageRows * cellHeight;
		selectX = (gridX + cellWidth) - selectWidth;
		selectY = (MainCanvas.clipHeight - cellHeight) - topMargin;
		computeBoardArea();
		okX = MainCanvas.centerX
				- GameUtils.computeWidth(okButton.getFrame(0)) / 2;
		// OK leaves room below it for one moving button, so the four moving buttons form a cross
		// around it: up above, down below, left and right beside it.
		okY = (MainCanvas.clipHeight - GameUtils
				.computeHeight(okButton.getFrame(0))) - 1
				- GameUtils.computeHeight(movingButtons
						.getFrame(1)) - 1;
		moreRightX = okX + 1
				+ GameUtils.computeWidth(okButton.getFrame(0));
		lessLeftX = okX - 1
				- GameUtils.computeWidth(okButton.getFrame(0));
		// The rotate and more/less buttons share the left and right cross positions on OK's row.
		rotateLeftX = lessLeftX;
		rotateRightX = moreRightX;
		movingX0 = okX;
		movingX1 = okX;
		movingX2 = lessLeftX;
		movingX3 = moreRightX;
		rotateY = okY;
		lessY = okY;
		moreTopY = okY;
		movingY0 = (okY - 1)
				- GameUtils.computeHeight(okButton.getFrame(0));
		movingY1 = okY
				+ GameUtils.computeHeight(okButton.getFrame(0)) + 1;
		movingY2 = okY;
		movingY3 = okY;
	}

	/** Builds the editor menu, adding the optional entries the device and saves allow. */
	private static void buildMenu() throws Exception {
		// Starts again from the base lists, so runMenu's repeat call reflects current conditions
		// without doubling entries.
		menuItems = GameUtils.mapToStrings(Game.EDITOR_MENU_TEXTS, 0);
		menuIds = Game.EDITOR_MENU_CODES;
		// Entry id 4 (image export) goes second when file access exists.
		if (GameUtils.hasFileConnection()) {
			menuItems = GameUtils.addString(menuItems, 1, TextUtil
					.getText(0, 0x13));
			menuIds = GameUtils.addInt(menuIds, 1, 4);
		}
		// With saved avatars, ids 1 and 2 follow, one place further down when the export entry is
		// present.
		if (Game.savedParams.length > 0) {
			int index = (GameUtils.hasFileConnection()) ? 2 : 1;
			menuItems = GameUtils.addString(menuItems, index, TextUtil
					.getText(0, 0x10));
			menuIds = GameUtils.addInt(menuIds, index, 1);
			menuItems = GameUtils.addString(menuItems, index + 1, TextUtil
					.getText(0, 0x11));
			menuIds = GameUtils.addInt(menuIds, index + 1, 2);
		}
		// Id 5 (send by message) is inserted two places before the end, so the last two base
		// entries stay last.
		if (GameUtils.hasMultipartMessaging()) {
			menuItems = GameUtils.addString(menuItems, menuItems.length - 2,
					TextUtil.getText(0, 0x14));
			menuIds = GameUtils.addInt(menuIds, menuIds.length - 2, 5);
		}
		return;
	}

	private static void releaseResources() {
		// Sprites are static, so clearing them here is what makes the next onEnter load fresh
		// ones.
		System.gc();
		currentBoard.release();
		currentBoard = null;
		selectionIcon = null;
		okButton = null;
		toolButtons = null;
		cartoonPieceButtons = null;
		toolSprites = null;
		moreLessButtons = null;
		movingButtons = null;
		rotateButtons = null;
		navigationIcons = null;
		System.gc();
		FrameDelay.delay(500L);
	}

	/** Picks the tools available for the selected part. */
	private int[] selectToolSet() {
		// Parts 2 and 3 get every tool, 0 and 1 no rotate or size, 4 and 5 no colour, 6 size but
		// no colour, 7 to 11 rotate and colour; other indexes keep the previous set.
		switch (pieceSelector.getSelectedIndex()) {
		case 0:
		case 1:
			activeIndexes = toolsBasicColor;
			break;
		case 2:
		case 3:
			activeIndexes = toolsAll;
			break;
		case 4:
		case 5:
			activeIndexes = toolsRotate;
			break;
		case 6:
			activeIndexes = toolsRotateSize;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			activeIndexes = toolsRotateColor;
			break;
		case 12:
			// Part 12 offers colour only when the frame of its current variant has a cd1 layer.
			if (AvatarRenderer.parts[pieceSelector
					.getSelectedIndex()].getFrame(
					AvatarRenderer.params[0][pieceSelector
							.getSelectedIndex()])
					.getLayer("cd1") == null) {
				activeIndexes = toolsRotate;
			} else {
				activeIndexes = toolsRotateColor;
			}
			break;
		default:
			break;
		}
		return activeIndexes;
	}

	/** Hides the parts drawn after the one being edited. */
	private void updatePartVisibility() {
		// Some parts use another part as the cut-off: 0, 1, 6 and 15 use 8, and 2 and 4 use 14.
		int index = pieceSelector.getSelectedIndex();
		if (index == 6 || index == 15 || index == 0 || index == 1) {
			index = 8;
		} else if (index == 2 || index == 4) {
			index = 14;
		}
		boolean flag = false;
		// Walks the draw order in shuffle: parts before the cut-off stay visible, and the cut-off
		// and each part after it are hidden; if it is absent, all stay visible. For example,
		// shuffle {3, 8, 5} with cut-off 8 leaves only 3 visible.
		for (int i = 0; i < currentBoard.shuffle.length; i++) {
			if (index == currentBoard.shuffle[i]) {
				flag = true;
			}
			currentBoard.visible[currentBoard.shuffle[i]] = flag == false;
		}
	}

	/**
	 * Restores every button's c1 layer each frame, so a highlight set by a move handler shows only
	 * in the frame the key acted.
	 */
	private void resetButtonTints() {
		okButton.getFrame(0).getLayer("c1").color = selectedTint;
		rotateButtons.getFrame(0).getLayer("c1").color = selectedTint;
		rotateButtons.getFrame(1).getLayer("c1").color = selectedTint;
		moreLessButtons.getFrame(1).getLayer("c1").color = selectedTint;
		moreLessButtons.getFrame(0).getLayer("c1").color = selectedTint;
		movingButtons.getFrame(0).getLayer("c1").color = selectedTint;
		movingButtons.getFrame(1).getLayer("c1").color = selectedTint;
		movingButtons.getFrame(3).getLayer("c1").color = selectedTint;
		movingButtons.getFrame(2).getLayer("c1").color = selectedTint;
	}

	/**
	 * Phase 3 makes the next updateScreen run the modal menu.
	 */
	private void openMenu() {
		phase = 3;
	}

	/**
	 * Confirms the current selection: stores the chosen part variant, opens
	 * the tool picked in the tool panel (with the current settings saved for
	 * cancelling), leaves a tool, or applies the colour picked in the palette.
	 */
	private void handleSelect() throws Exception {
		// Any confirm restarts the idle timer, which delays applyPendingSlider.
		timer.start();
		switch (subPhase) {
		case 0:
			// Confirming a variant applies it; confirming the same non-zero variant again after it
			// was shown moves on to the tool list, except for part 13.
			AvatarRenderer.params[0][pieceSelector.getSelectedIndex()] = sliderPanel
					.getSelectedIndex();
			if ((sliderPanel.getSelectedIndex() > 0)
					&& (sliderPanel.getSelectedIndex() == lastValues[pieceSelector
							.getSelectedIndex()])
					&& (pieceSelector.getSelectedIndex() != 0x0d) && pendingChange) {
				handleNext();
			} else {
				// Otherwise record it as applied and redraw the whole avatar.
				lastValues[pieceSelector.getSelectedIndex()] = sliderPanel
						.getSelectedIndex();
				currentBoard.draw(AvatarRenderer.bufferGraphics,
						originX, bottomBarHeight, true);
				pendingChange = true;
				dirty = true;
			}
			break;
		case 1:
			// Snapshot taken before the tool changes anything, so handleBack can restore it.
			GameUtils.copyArray2D(AvatarRenderer.params, savedLevelGrid);
			GameUtils.copyArray(AvatarRenderer.colors, savedCounts);
			switch (activeIndexes[toolPanel.getSelectedIndex()]) {
			case 0:
				subPhase = 5;
				break;
			case 1:
				subPhase = 2;
				break;
			case 2:
				subPhase = 3;
				break;
			case 3:
				subPhase = 4;
				break;
			case 4:
				subPhase = 7;
				break;
			case 5:
				subPhase = 6;
				break;
			case 6:
				subPhase = 8;
				{
					// The palette starts on the colour last chosen for this part; parts with no
					// slot start at 0.
					int index = 0;
					switch (pieceSelector.getSelectedIndex()) {
					case 0:
						index = Game.colorSlot15;
						break;
					case 1:
						index = Game.colorSlot0;
						break;
					case 2:
						index = Game.colorSlot2;
						break;
					case 7:
					case 8:
						index = Game.colorSlot4;
						break;
					case 3:
						index = Game.colorSlot3;
						break;
					case 9:
						index = Game.colorSlot8;
						break;
					case 10:
						index = Game.colorSlot7;
						break;
					case 11:
						index = Game.colorSlot6;
						break;
					case 12:
						index = Game.colorSlot9;
						break;
					default:
						break;
					}
					// The palette takes the tool list's place and position.
					toolPanel.pause();
					numberPanel = new PagedGrid(
							listX,
							listY,
							listWidth,
							listHeight,
							5,
							cellHeight, colorPalette,
							PagedGrid.DIR_VERTICAL);
					numberPanel.setColors(11238110, 6237842,
							6237842,
							6237842,
							16776960);
					numberPanel.setSelectedIndex(index);
				}
				break;
			default:
				break;
			}
			// Hides the cut-off part and those after it while the tool is open.
			updatePartVisibility();
			currentBoard.draw(AvatarRenderer.bufferGraphics,
					originX, bottomBarHeight, false);
			currentBoard.ready = true;
			break;
		case 2:
		case 5:
		case 6:
		case 4:
		case 3:
		case 7:
			// Leaving a tool keeps its changes: OK is highlighted for this frame and the tool list
			// returns.
			okButton.getFrame(0).getLayer("c1").color = highlightTint;
			subPhase = 1;
			currentBoard.draw(AvatarRenderer.bufferGraphics,
					originX, bottomBarHeight, true);
			break;
		case 8:
			// The picked colour goes into the part's slots in AvatarRenderer.colors; parts 1, 7, 8
			// and 12 also fill the next slot with a version 50 darker, and parts 7 and 8 share
			// slots 4 and 5. The index is kept in Game so the palette reopens on it.
			switch (pieceSelector.getSelectedIndex()) {
			case 0:
				AvatarRenderer.colors[15] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot15 = numberPanel.getSelectedIndex();
				break;
			case 7:
				AvatarRenderer.colors[4] = colorPalette[numberPanel
						.getSelectedIndex()];
				AvatarRenderer.colors[5] = GameUtils
						.adjustBrightness(
								colorPalette[numberPanel
										.getSelectedIndex()],
								-50);
				Game.colorSlot4 = numberPanel.getSelectedIndex();
				break;
			case 1:
				AvatarRenderer.colors[0] = colorPalette[numberPanel
						.getSelectedIndex()];
				AvatarRenderer.colors[1] = GameUtils
						.adjustBrightness(
								colorPalette[numberPanel
										.getSelectedIndex()],
								-50);
				Game.colorSlot0 = numberPanel.getSelectedIndex();
				break;
			case 2:
				AvatarRenderer.colors[2] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot2 = numberPanel.getSelectedIndex();
				break;
			case 8:
				AvatarRenderer.colors[4] = colorPalette[numberPanel
						.getSelectedIndex()];
				AvatarRenderer.colors[5] = GameUtils
						.adjustBrightness(
								colorPalette[numberPanel
										.getSelectedIndex()],
								-50);
				Game.colorSlot4 = numberPanel.getSelectedIndex();
				break;
			case 3:
				AvatarRenderer.colors[3] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot3 = numberPanel.getSelectedIndex();
				break;
			case 9:
				AvatarRenderer.colors[8] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot8 = numberPanel.getSelectedIndex();
				break;
			case 10:
				AvatarRenderer.colors[7] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot7 = numberPanel.getSelectedIndex();
				break;
			case 11:
				AvatarRenderer.colors[6] = colorPalette[numberPanel
						.getSelectedIndex()];
				Game.colorSlot6 = numberPanel.getSelectedIndex();
				break;
			case 12:
				AvatarRenderer.colors[9] = colorPalette[numberPanel
						.getSelectedIndex()];
				AvatarRenderer.colors[0x0a] = GameUtils
						.adjustBrightness(
								colorPalette[numberPanel
										.getSelectedIndex()],
								-50);
				Game.colorSlot9 = numberPanel.getSelectedIndex();
				break;
			default:
				break;
			}
			currentBoard.ready = true;
			currentBoard.draw(AvatarRenderer.bufferGraphics,
					originX, bottomBarHeight, true);
			currentBoard.ready = true;
			dirty = true;
			// Marks a change inside the palette, so back restores the snapshot.
			redrawPending = true;
			break;
		default:
			break;
		}
	}

	/**
	 * From browsing or the palette goes to the tool list for the current part, from the tool list
	 * back to browsing, and inside tools 2 to 7 acts as confirm; the slider's variant is stored
	 * first in each case.
	 */
	private void handleNext() throws Exception {
		timer.start();
		pendingChange = false;
		AvatarRenderer.params[0][pieceSelector.getSelectedIndex()] = sliderPanel
				.getSelectedIndex();
		if ((subPhase == 0 || subPhase == 8)) {
			// Leaving the palette keeps the colour and repaints the avatar.
			if (subPhase == 8) {
				currentBoard.ready = true;
				currentBoard.draw(AvatarRenderer.bufferGraphics,
						originX, bottomBarHeight, true);
				redrawPending = true;
			}
			subPhase = 1;
			toolPanel.setItems(toolButtons,
					selectToolSet());
			activePanel = toolPanel;
			// The part strip and slider go inactive while the tool list is active.
			sliderPanel.ready = false;
			pieceSelector.ready = false;
			dirty = true;
		} else if (subPhase == 1) {
			subPhase = 0;
			toolPanel.ready = false;
			sliderPanel.ready = true;
			activePanel = pieceSelector;
			currentBoard.draw(AvatarRenderer.bufferGraphics,
					originX, bottomBarHeight, true);
		} else {
			handleSelect();
		}
		// The panel now active is advanced by updatePanels.
		activePanel.ready = true;
	}

	/**
	 * From the tool list returns to browsing; inside a tool or the palette, changes made since it
	 * opened are undone from the snapshot; while browsing opens the menu.
	 */
	private void handleBack() throws Exception {
		pendingChange = false;
		switch (subPhase) {
		case 1:
			subPhase = 0;
			toolPanel.ready = false;
			sliderPanel.ready = true;
			activePanel = pieceSelector;
			activePanel.ready = true;
			break;
		case 8:
		case 7:
		case 6:
		case 5:
		case 4:
		case 3:
		case 2:
			if (redrawPending) {
				// undo the changes made with the open tool
				GameUtils.copyArray2D(savedLevelGrid, AvatarRenderer.params);
				GameUtils.copyArray(savedCounts, AvatarRenderer.colors);
				currentBoard.ready = true;
				redrawPending = false;
				// After restoring, handleNext returns to the tool list: directly from the palette,
				// through handleSelect from the other tools.
				handleNext();
			} else {
				// With no change recorded, handleSelect is used instead; for tools 2 to 7 it
				// returns to the tool list.
				handleSelect();
			}
			break;
		default:
			openMenu();
			break;
		}
	}

	/**
	 * While browsing, selects the previous variant; in the move tool, lowers params row 6. Holding
	 * speeds up: count c adds 0 below dragThreshold 5, else c/2, so at stepSmall 1 counts 0, 2 and
	 * 4 move 1, and counts 6 and 8 move 4 and 5.
	 */
	private void moveUp(int completion) throws Exception {
		int index = pieceSelector.getSelectedIndex();
		if (subPhase == 0) {
			sliderPanel
					.setSelectedIndex(sliderPanel.getSelectedIndex() - 1);
			// The variant is applied only after input pauses; restarting the timer postpones it.
			timer.start();
			return;
		}
		if (subPhase == 5) {
			movingButtons.getFrame(0).getLayer("c1").color = highlightTint;
			currentBoard.ready = true;
			int num = completion < dragThreshold ? 0
					: completion / 2;
			AvatarRenderer.params[6][index] -= stepSmall + num;
			dirty = true;
			redrawPending = true;
		}
	}

	/**
	 * Mirror of moveUp: the next variant, or raises row 6.
	 */
	private void moveDown(int completion) throws Exception {
		int index = pieceSelector.getSelectedIndex();
		if (subPhase == 0) {
			sliderPanel
					.setSelectedIndex(sliderPanel.getSelectedIndex() + 1);
			timer.start();
			return;
		}
		if (subPhase == 5) {
			movingButtons.getFrame(1).getLayer("c1").color = highlightTint;
			currentBoard.ready = true;
			int num = completion < dragThreshold ? 0
					: completion / 2;
			AvatarRenderer.params[6][index] += stepSmall + num;
			dirty = true;
			redrawPending = true;
		}
	}

	/**
	 * While browsing, selects the next part (index + 1); in the tool list, the previous tool;
	 * inside a tool, lowers that tool's row.
	 */
	private void moveLeft(int completion) throws Exception {
		int num;
		if ((subPhase == 0) || subPhase == 1) {
			timer.start();
			if (activePanel.state == PagedGrid.STATE_IDLE) {
				if (activePanel == pieceSelector) {
					// The new part has no shown change yet, so the next confirm applies a variant
					// instead of advancing.
					pendingChange = false;
					pieceSelector
							.setSelectedIndex(pieceSelector
									.getSelectedIndex() + 1);
					// Switching parts loads that part's sprite into the slider and selects its
					// stored variant.
					sliderPanel
							.setSprite(toolSprites[pieceSelector
									.getSelectedIndex()]);
					sliderPanel
							.setSelectedIndex(AvatarRenderer.params[0][pieceSelector
									.getSelectedIndex()]);
					sliderPanel.refresh();
				} else if (activePanel == toolPanel) {
					toolPanel.setSelectedIndex(toolPanel
							.getSelectedIndex() - 1);
				}
			}
		} else {
			num = completion < dragThreshold ? 0 : completion / 2;
			int index = pieceSelector.getSelectedIndex();
			if (subPhase == 5) {
				movingButtons.getFrame(2).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				// Moves and sizes have no bound here; only nudge rows 2 to 4 are clamped to plus
				// or minus maxAdjust.
				AvatarRenderer.params[5][index] -= stepSmall + num;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 2) {
				moreLessButtons.getFrame(1).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[2][index] -= adjustStep;
				if (AvatarRenderer.params[2][index] < -maxAdjust) {
					AvatarRenderer.params[2][index] = -maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 3) {
				moreLessButtons.getFrame(1).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[3][index] -= adjustStep;
				if (AvatarRenderer.params[3][index] < -maxAdjust) {
					AvatarRenderer.params[3][index] = -maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 4) {
				moreLessButtons.getFrame(1).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[4][index] -= adjustStep;
				if (AvatarRenderer.params[4][index] < -maxAdjust) {
					AvatarRenderer.params[4][index] = -maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 6) {
				moreLessButtons.getFrame(1).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[7][index] -= sizeStep + num;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 7) {
				rotateButtons.getFrame(1).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				// Java's % keeps the sign, so the angle stays within -359 to 359: 0 - 4 gives -4,
				// not 356.
				AvatarRenderer.params[8][index] = (AvatarRenderer.params[8][index] - rotateStep) % 360;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 8) {
				currentBoard.ready = true;
				numberPanel.setSelectedIndex(numberPanel
						.getSelectedIndex() - 1);
				dirty = true;
				redrawPending = true;
			}
		}
	}

	/**
	 * Mirror of moveLeft: the previous part, the next tool, or raises the tool's row.
	 */
	private void moveRight(int completion) throws Exception {
		if ((subPhase == 0) || subPhase == 1) {
			timer.start();
			if (activePanel.state == PagedGrid.STATE_IDLE) {
				if (activePanel == pieceSelector) {
					pendingChange = false;
					pieceSelector
							.setSelectedIndex(pieceSelector
									.getSelectedIndex() - 1);
					sliderPanel
							.setSprite(toolSprites[pieceSelector
									.getSelectedIndex()]);
					sliderPanel
							.setSelectedIndex(AvatarRenderer.params[0][pieceSelector
									.getSelectedIndex()]);
					sliderPanel.refresh();
				} else if (activePanel == toolPanel) {
					toolPanel.setSelectedIndex(toolPanel
							.getSelectedIndex() + 1);
				}
			}
		} else {
			int index = pieceSelector.getSelectedIndex();
			int num = completion < dragThreshold ? 0
					: completion / 2;
			if (subPhase == 5) {
				movingButtons.getFrame(3).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[5][index] += stepSmall + num;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 2) {
				moreLessButtons.getFrame(0).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[2][index] += adjustStep;
				if (AvatarRenderer.params[2][index] > maxAdjust) {
					AvatarRenderer.params[2][index] = maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 3) {
				moreLessButtons.getFrame(0).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[3][index] += adjustStep;
				if (AvatarRenderer.params[3][index] > maxAdjust) {
					AvatarRenderer.params[3][index] = maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 4) {
				moreLessButtons.getFrame(0).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[4][index] += adjustStep;
				if (AvatarRenderer.params[4][index] > maxAdjust) {
					AvatarRenderer.params[4][index] = maxAdjust;
				}
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 6) {
				moreLessButtons.getFrame(0).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				AvatarRenderer.params[7][index] += sizeStep + num;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 7) {
				rotateButtons.getFrame(0).getLayer("c1").color = highlightTint;
				currentBoard.ready = true;
				// With rotateStep 4, 358 + 4 = 362 wraps to 2.
				AvatarRenderer.params[8][index] = (AvatarRenderer.params[8][index] + rotateStep) % 360;
				dirty = true;
				redrawPending = true;
			} else if (subPhase == 8) {
				currentBoard.ready = true;
				numberPanel.setSelectedIndex(numberPanel
						.getSelectedIndex() + 1);
				dirty = true;
				redrawPending = true;
			}
		}
	}

	/**
	 * Asks for a name and saves (or overwrites) the current avatar under it,
	 * then shows a confirmation; reports when storage is too low.
	 */
	private void saveLevel() throws Exception {
		boolean flag = false;
		boolean flag2 = false;
		// Saves only if the store keeps over 100 bytes spare after room for one more entry; with 5
		// saves at 200 bytes each, more than 1300 bytes must be available.
		if (new MemoryMonitor("galleryData")
				.availableSize() - (Game.bytesPerEntry * (Game.savedNames.length + 1)) > 100) {
			do {
				String name;
				// A null result (cancelled prompt) sets flag and ends the loop without saving.
				if ((name = GameUtils.promptInput(levelName)) != null) {
					flag = true;
					int i = 0;
					// the gallery keeps copies: the editor goes on changing its own arrays
					int[][] grid = new int[9][14];
					GameUtils.copyArray2D(AvatarRenderer.params, grid);
					int[] row = new int[16];
					GameUtils.copyArray(AvatarRenderer.colors, row);
					// Each existing entry with the same name asks whether to replace it; yes
					// overwrites it in place.
					while (i < Game.savedNames.length) {
						if (name.equals(Game.savedNames[i])) {
							if (OptionMenu.showMenuValues(
									TextUtil.getText(1, 7),
									Game.YES_NO_OPTIONS,
									MainCanvas.centerX,
									Game.ACTIONS_Y,
									Game.CONTENT_WIDTH,
									Game.CONTENT_HEIGHT,
									0, 2, 0) == 0) {
								flag = true;
								Game.savedNames[i] = name;
								Game.savedParams[i] = grid;
								Game.savedColors[i] = row;
								flag2 = true;
							} else {
								flag = false;
							}
						}
						i++;
					}
					if (!flag)
						continue; // No to replacing: ask the name again
					// A new name goes on the end of all three parallel gallery arrays, keeping
					// their indexes aligned.
					if (flag2 == false) {
						Game.savedNames = GameUtils.insertString(
								Game.savedNames,
								Game.savedNames.length, name);
						Game.savedParams = GameUtils.insertSlice(
								Game.savedParams, Game.savedParams.length,
								grid);
						Game.savedColors = GameUtils.insertRow(
								Game.savedColors, Game.savedColors.length,
								row);
					}
					Game.saveGallery();
					dirty = false;
					ScrollBox
							.showDialog(
									null,
									TextUtil.getText(1, 0x10),
									MainCanvas.centerX,
									Game.ACTIONS_Y,
									Game.CONTENT_WIDTH,
									Game.CONTENT_HEIGHT,
									0, 2, 0, true);
					// In a do-while, continue jumps to the condition; flag is true here, so the
					// loop ends.
					continue;
				}
				flag = true;
			} while (!(flag));
		} else {
			ScrollBox.showDialog(null,
					TextUtil.getText(1, 0x12), MainCanvas.centerX,
					Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
					0, 2, 0, true);
		}
	}

	private void runMenu() throws Exception {
		// Rebuilt each time so the optional entries match current device features and saves.
		buildMenu();
		boolean flag = false;
		do {
			int menuOption;
			int value;
			// Cases are entry ids from menuIds; a case that leaves flag false shows the menu
			// again.
			switch ((menuOption = OptionMenu.showMenu(null,
					menuItems, menuIds, 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2,
					1, false, 0, -1, 2))) {
			case 0:
				// Leaving with unsaved edits offers to save first, then ends the editor with the
				// exit code.
				if (dirty
						&& (OptionMenu
								.showMenuValuesFull(
										TextUtil.getText(1, 0),
										Game.YES_NO_OPTIONS,
										1, Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2) == 0)) {
					saveLevel();
				}
				exitCode = 0;
				finished = true;
				flag = true;
				break;
			case -1000:
				if (dirty == true
						&& (OptionMenu
								.showMenuValuesFull(
										TextUtil.getText(1, 0),
										Game.YES_NO_OPTIONS,
										1, Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2) == 0)) {
					saveLevel();
				}
				phase = 1;
				exitCode = -1000;
				finished = true;
				flag = true;
				break;
			// Closing the menu returns to editing.
			case -1:
				phase = 1;
				flag = true;
				break;
			case 1:
				if ((dirty)
						&& (OptionMenu
								.showMenuValuesFull(
										TextUtil.getText(1, 0),
										Game.YES_NO_OPTIONS,
										1, Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2) == 0)) {
					saveLevel();
				}
				// A cancelled choice keeps the menu open; otherwise the chosen index and exit code
				// 12 end the editor.
				if ((value = OptionMenu.showMenuIndex(
						TextUtil.getText(1, 6), Game.savedNames, 1,
						Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
						1, 2, 1, 0, -1, 2)) != -1) {
					selectedIndex = value;
					finished = true;
					flag = true;
					exitCode = 0xc;
				}
				break;
			case 2:
				Game.setBusy(this, true);
				if (dirty
						&& (OptionMenu
								.showMenuValuesFull(
										TextUtil.getText(1, 0),
										Game.YES_NO_OPTIONS,
										1, Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2) == 0)) {
					saveLevel();
				}
				exitCode = 2;
				finished = true;
				flag = true;
				Game.setBusy(this, false);
				break;
			case 3:
				// Redraws the buffer and reloads the gallery from storage before saving into it.
				currentBoard.draw(AvatarRenderer.bufferGraphics, originX, bottomBarHeight, true);
				Game.loadGallery();
				saveLevel();
				flag = true;
				phase = 1;
				break;
			case 4:
				String text = null;
				if ((value = OptionMenu
						.showMenuValuesFull(
								TextUtil.getTitle(0x1a),
								Game.SIZE_OPTIONS,
								1, Game.ACTIONS_Y,
								Game.CONTENT_WIDTH,
								Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2)) != -1) {
					// Export keeps the screen's aspect; the product is shifted right by 16, so
					// aspect is fixed-point. On 240 by 320 with a layout width of 480 the height
					// is 640, and the scale grows by 640 / gridHeight2 so the avatar fills the
					// image as it fills the board.
					int aspect = GameUtils.fixedDivide(
							MainCanvas.clipHeight,
							MainCanvas.clipWidth);
					int renderWidth;
					int renderHeight = (((renderWidth = GameUtils
							.getLayoutWidth(value)) * aspect) >> 0x10);
					int renderX = renderWidth / 2;
					int renderScale = GameUtils.fixedMultiply(
							Constants.avatarScale,
							GameUtils.fixedDivide(renderHeight,
									gridHeight2));
					String name;
					if ((name = GameUtils
							.promptInput(levelName)) != null) {
						text = TextUtil.getText(1, 0x10);
						Game.setBusy(this, true);
						busy = false;
						try {
							// The editing renderer is released first so only the export buffer is
							// held.
							if (currentBoard != null) {
								currentBoard.release();
								currentBoard = null;
							}
							System.gc();
							FrameDelay.delay(500L);
							long freeMemory = Runtime
									.getRuntime().freeMemory();
							// Requires width × height × 4 × 3 bytes free, 3,686,400 for 480 by
							// 640; otherwise the OutOfMemoryError branch reports it.
							if (freeMemory < (((renderWidth * renderHeight) * 4) * 3)) {
								throw new OutOfMemoryError();
							}
							createBoard(renderScale, renderX, renderHeight, 0, 0, renderWidth,
									renderHeight);
							GameUtils.saveImageFile(name,
									AvatarRenderer.buffer);
							// Each path rebuilds the editing renderer at the board's size, since
							// the old one was released.
							createBoard(Constants.avatarScale,
									boardX, boardY, originX, bottomBarHeight,
									boardWidth, gridHeight2);
						} catch (SecurityException e) {
							text = TextUtil.getText(2, 4);
							createBoard(Constants.avatarScale, boardX, boardY,
									originX, bottomBarHeight, boardWidth, gridHeight2);
						} catch (IOException e2) {
							text = TextUtil.getText(2, 5);
							createBoard(Constants.avatarScale, boardX, boardY,
									originX, bottomBarHeight, boardWidth, gridHeight2);
						} catch (OutOfMemoryError e3) {
							text = TextUtil.getText(2, 11);
							createBoard(Constants.avatarScale, boardX, boardY,
									originX, bottomBarHeight, boardWidth, gridHeight2);
						} catch (Exception e4) {
							text = TextUtil.getText(1, 0x1a);
							createBoard(Constants.avatarScale, boardX, boardY,
									originX, bottomBarHeight, boardWidth, gridHeight2);
						}
					}
				}
				// The result is shown only when a name was entered.
				busy = true;
				if (text != null)
					ScrollBox.showDialog(null,
							text, MainCanvas.centerX,
							Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
							0, 2, 0, true);
				break;
			case 5:
				// Sending uses the same sizing and memory check as export, after asking for a
				// message and a number; cancelling either leaves the board untouched.
				if ((value = OptionMenu
						.showMenuValuesFull(
								TextUtil.getTitle(0x1a),
								Game.SIZE_OPTIONS,
								1, Game.ACTIONS_Y,
								Game.CONTENT_WIDTH,
								Game.CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2)) != -1) {
					int aspect = GameUtils.fixedDivide(
							MainCanvas.clipHeight,
							MainCanvas.clipWidth);
					int renderWidth;
					int renderHeight = (((renderWidth = GameUtils
							.getLayoutWidth(value)) * aspect) >> 0x10);
					int renderX = renderWidth / 2;
					int renderScale = GameUtils.fixedMultiply(
							Constants.avatarScale,
							GameUtils.fixedDivide(renderHeight,
									gridHeight2));
					try {
						busy = true;
						String message;
						if ((message = GameUtils.promptText("")) != null) {
							String number;
							if ((number = GameUtils
									.promptNumber()) != null) {
								Game.setBusy(this, false);
								Game.setBusy(this, true);
								busy = false;
								if (currentBoard != null) {
									currentBoard.release();
									currentBoard = null;
								}
								System.gc();
								FrameDelay.delay(500L);
								long freeMemory = Runtime
										.getRuntime().freeMemory();
								if (freeMemory < (((renderWidth * renderHeight) * 4) * 3)) {
									throw new OutOfMemoryError();
								}
								createBoard(renderScale, renderX, renderHeight, 0, 0, renderWidth,
										renderHeight);
								// sendMms returns the text that is then shown.
								String result = GameUtils
										.sendMms(
												AvatarRenderer.buffer, message,
												number);
								createBoard(Constants.avatarScale,
										boardX, boardY, originX, bottomBarHeight,
										boardWidth, gridHeight2);
								busy = true;
								ScrollBox
										.showDialog(
												null,
												result,
												1,
												Game.ACTIONS_Y,
												Game.CONTENT_WIDTH,
												Game.CONTENT_HEIGHT, 1, 2, 0, false);
							}
						}
					} catch (OutOfMemoryError e) {
						createBoard(Constants.avatarScale, boardX, boardY, originX,
								bottomBarHeight, boardWidth, gridHeight2);
						busy = true;
						ScrollBox
								.showDialog(null,
										TextUtil
												.getText(1, 0x0b),
										MainCanvas.centerX,
										Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 0, 2, 0, true);
					} catch (Exception e2) {
						createBoard(Constants.avatarScale, boardX, boardY, originX,
								bottomBarHeight, boardWidth, gridHeight2);
						busy = true;
						ScrollBox
								.showDialog(null,
										TextUtil
												.getText(1, 0x1a),
										MainCanvas.centerX,
										Game.ACTIONS_Y,
										Game.CONTENT_WIDTH,
										Game.CONTENT_HEIGHT, 0, 2, 0, true);
					}
				}
				break;
			// Id 8 shows a full-screen text and returns to editing.
			case 8:
				ScrollBox
						.showFullDialog(TextUtil.getText(0, 9),
								TextUtil.getText(0, 0x0c),
								MainCanvas.centerX,
								Game.ACTIONS_Y,
								Game.CONTENT_WIDTH,
								Game.CONTENT_HEIGHT, 0, 2, 0, true, -1, -1, 2);
				flag = true;
				break;
			default:
				break;
			}
		} while (flag == false);
		return;
	}

	/** Applies a slider or colour change once input has paused for half a second. */
	private void applyPendingSlider() throws Exception {
		if (timer.elapsedMillis() < 500) {
			return;
		}
		// A variant is applied only if it differs from the last applied one, so idling does not
		// redraw every frame.
		if ((subPhase == 0)
				&& (sliderPanel.getSelectedIndex() != lastValues[pieceSelector
						.getSelectedIndex()])) {
			Game.setBusy(this, true);
			AvatarRenderer.params[0][pieceSelector.getSelectedIndex()] = sliderPanel
					.getSelectedIndex();
			lastValues[pieceSelector.getSelectedIndex()] = sliderPanel
					.getSelectedIndex();
			currentBoard.draw(AvatarRenderer.bufferGraphics, originX,
					bottomBarHeight, true);
			pendingChange = true;
			dirty = true;
			Game.setBusy(this, false);
		} else if (subPhase == 8) {
			handleSelect();
			dirty = true;
		}
	}

	private void updatePanels() {
		// Only panels marked ready advance.
		if (pieceSelector.ready) {
			pieceSelector.update();
		}
		if (sliderPanel.ready) {
			sliderPanel.update();
		}
		if (toolPanel.ready) {
			toolPanel.update();
		}
		if (numberPanel.ready) {
			numberPanel.update();
		}
	}

	private void updateScreen() throws Exception {
		// Outside a tool, redrawPending is cleared so it reflects only changes made in the current
		// tool.
		if (phase != 3) {
			if ((subPhase == 1) || subPhase == 0) {
				redrawPending = false;
			}
			updatePanels();
			return;
		}
		// runMenu blocks inside this frame until the menu closes.
		runMenu();
	}

	private void paintBoard(Graphics g) throws Exception {
		// Browsing and the tool list always repaint the avatar; inside tools it is repainted only
		// in frames where a handler set ready, since processKeys clears it each frame.
		if ((subPhase == 0) || subPhase == 1) {
			GameUtils.fillScreen(g, 0xffffff);
			currentBoard.paint(g);
		} else {
			if (currentBoard.ready) {
				GameUtils.fillScreen(g, 0xffffff);
				currentBoard.paint(g);
				currentBoard.draw(g, 0, 0, false);
			}
			return;
		}
	}

	private void paintPanels(Graphics g) throws Exception {
		// Only the browsing and tool-list panels are drawn here; onPaint draws the palette.
		switch (subPhase) {
		case 1:
			toolPanel.paint(g);
			break;
		case 0:
			sliderPanel.paint(g);
			pieceSelector.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm sits in the bottom-right corner; back or cancel in the bottom-left uses frame 2 in
	 * the tool list and frame 1 otherwise. Positions come from frame anchors.
	 */
	private void paintNavigation(Graphics g, boolean showConfirm, boolean showBack, boolean showCancel) {
		if (showConfirm) {
			navigationIcons.getFrame(0).draw(
					g,
					MainCanvas.clipWidth
							- navigationIcons.getFrame(0).getAnchor("rd").offsetX
							- 1,
					MainCanvas.clipHeight
							- navigationIcons.getFrame(0)
									.getAnchor("rd").offsetY - 1);
		}
		int num = subPhase == 1 ? 2 : 1;
		if (showBack || showCancel) {
			navigationIcons.getFrame(num).draw(
					g,
					-navigationIcons.getFrame(0).getAnchor("lu").offsetX
							+ 1,
					(MainCanvas.clipHeight - navigationIcons
							.getFrame(num).getAnchor("rd").offsetY)
							- 1);
		}
	}

	public final void onPaint(Graphics g) throws Exception {
		// A message overlay replaces the whole frame.
		if (GameUtils.messageActive) {
			GameUtils.drawMessage(g);
			return;
		}
		g.setClip(0, 0, MainCanvas.clipWidth,
				MainCanvas.clipHeight);
		// The wait image is shown for one frame only.
		if (Game.waitFrame) {
			Game.waitBitmap.drawFrame(g, 0, centerX, centerY, -16777213, 0);
			Game.waitFrame = false;
			return;
		}
		if ((phase == 1) || phase == 4 || phase == 3) {
			paintBoard(g);
			paintPanels(g);
			switch (subPhase) {
			case 1:
				paintNavigation(g, false, false, true);
				break;
			case 0: {
				// Centre of the cell of the last applied variant, shifted by the panel's scroll,
				// minus the icon's centre anchor.
				int x = (sliderPanel.cells[lastValues[pieceSelector
						.getSelectedIndex()]].x
						+ (sliderPanel.cells[lastValues[pieceSelector
								.getSelectedIndex()]].width / 2) + sliderPanel.scrollX)
						- selectionIcon.getFrame(0)
								.getAnchor("ce").offsetX;
				int y = (sliderPanel.cells[lastValues[pieceSelector
						.getSelectedIndex()]].y
						+ (sliderPanel.cells[lastValues[pieceSelector
								.getSelectedIndex()]].height / 2) + sliderPanel.scrollY)
						- selectionIcon.getFrame(0)
								.getAnchor("ce").offsetY;
				if (phase == 1) {
					Game.checkBitmap.drawFrame(g, 0, 1,
							MainCanvas.clipHeight,
							-16777180, 0);
				}
				if (pendingChange) {
					// Clipped to the slider so the icon is not drawn outside it when its cell is
					// scrolled away.
					g.setClip(sliderPanel.left,
							sliderPanel.top,
							sliderPanel.width,
							sliderPanel.height);
					selectionIcon.getFrame(0).draw(g, x, y);
					g.setClip(0, 0,
							MainCanvas.clipWidth,
							MainCanvas.clipHeight);
				}
			}
				break;
			case 7:
				okButton.getFrame(0).draw(g,
						okX - okButton.getFrame(0).getAnchor("lu").offsetX,
						okY - okButton.getFrame(0).getAnchor("lu").offsetY);
				rotateButtons.getFrame(1).draw(g,
						rotateLeftX
								- rotateButtons.getFrame(1).getAnchor(
										"lu").offsetX,
						rotateY
								- rotateButtons.getFrame(1).getAnchor(
										"lu").offsetY);
				rotateButtons.getFrame(0).draw(g,
						rotateRightX
								- rotateButtons.getFrame(0).getAnchor(
										"lu").offsetX,
						rotateY
								- rotateButtons.getFrame(0).getAnchor(
										"lu").offsetY);
				// Cancel icon once something changed in the tool, back icon otherwise.
				if (redrawPending) {
					paintNavigation(g, true, false, true);
				} else {
					paintNavigation(g, true, true, false);
				}
				break;
			case 6:
			case 4:
			case 3:
			case 2:
				okButton.getFrame(0).draw(g,
						okX - okButton.getFrame(0).getAnchor("lu").offsetX,
						okY - okButton.getFrame(0).getAnchor("lu").offsetY);
				moreLessButtons.getFrame(1).draw(g,
						lessLeftX
								- moreLessButtons.getFrame(1).getAnchor(
										"lu").offsetX,
						lessY
								- moreLessButtons.getFrame(1).getAnchor(
										"lu").offsetY);
				moreLessButtons.getFrame(0).draw(g,
						moreRightX
								- moreLessButtons.getFrame(0).getAnchor(
										"lu").offsetX,
						moreTopY
								- moreLessButtons.getFrame(0).getAnchor(
										"lu").offsetY);
				if (redrawPending) {
					paintNavigation(g, true, false, true);
				} else {
					paintNavigation(g, true, true, false);
				}
				break;
			case 5:
				okButton.getFrame(0).draw(g,
						okX - okButton.getFrame(0).getAnchor("lu").offsetX,
						okY - okButton.getFrame(0).getAnchor("lu").offsetY);
				movingButtons.getFrame(0).draw(g,
						movingX0
								- movingButtons.getFrame(0).getAnchor(
										"lu").offsetX,
						movingY0
								- movingButtons.getFrame(0).getAnchor(
										"lu").offsetY);
				movingButtons.getFrame(1).draw(g,
						movingX1
								- movingButtons.getFrame(1).getAnchor(
										"lu").offsetX,
						movingY1
								- movingButtons.getFrame(1).getAnchor(
										"lu").offsetY);
				movingButtons.getFrame(2).draw(g,
						movingX2
								- movingButtons.getFrame(2).getAnchor(
										"lu").offsetX,
						movingY2
								- movingButtons.getFrame(2).getAnchor(
										"lu").offsetY);
				movingButtons.getFrame(3).draw(g,
						movingX3
								- movingButtons.getFrame(3).getAnchor(
										"lu").offsetX,
						movingY3
								- movingButtons.getFrame(3).getAnchor(
										"lu").offsetY);
				if (redrawPending) {
					paintNavigation(g, true, false, true);
				} else {
					paintNavigation(g, true, true, false);
				}
				break;
			case 8:
				numberPanel.paint(g);
				paintNavigation(g, true, false, true);
				break;
			default:
				break;
			}
			// The top bitmaps are drawn last, over the board.
			Game.titleBitmap.drawFrame(g, 0, 1, 1, -16777196, 0);
			Game.clockBitmap.drawFrame(g, 0, MainCanvas.clipWidth
					- Game.cornerBitmap.frameWidth(0), bottomBarHeight,
					-16777176, 0);
			Game.cornerBitmap.drawFrame(g, 0, MainCanvas.clipWidth, 0,
					-16777192, 0);
		} else if (phase == 0) {
			// While loading, only the band is drawn.
			GameUtils.drawLoadingScreen(g, titleBand, GameUtils.gcRequests, 20, 14267903);
		}
		GameUtils.drawTransition(g);
	}

	/** Dispatches the pressed and released keys recorded in the slot table. */
	private void processKeys() throws Exception {
		// Cleared each frame so paintBoard repaints inside tools only when a handler changed
		// something.
		currentBoard.ready = false;
		for (int i = 0; i < SlotTable.slots.length; i++) {
			// Each slot holds a key code, a state and a hold count that grows by one per frame.
			int key = SlotTable.slots[i][0];
			if ((SlotTable.slots[i][1] == -1002)
					|| (SlotTable.slots[i][1] == -1003 && SlotTable.slots[i][2] == 0)) {
				// Moves act on the first frame and then every second frame of a hold (counts 0, 2,
				// 4 and so on); each direction accepts two key codes.
				if ((SlotTable.slots[i][2] == 0)
						|| (SlotTable.slots[i][2] % 2 == 0)) {
					if ((key == 0x3000) || (key == 0x32)) {
						moveUp(SlotTable.slots[i][2]);
					} else if ((key == 0x4000) || (key == 0x38)) {
						moveDown(SlotTable.slots[i][2]);
					} else if ((key == 0x1000) || (key == 0x34)) {
						moveLeft(SlotTable.slots[i][2]);
					} else if ((key == 0x2000) || (key == 0x36)) {
						moveRight(SlotTable.slots[i][2]);
					}
				}
				// Confirm, next and back act only on the first frame of a press; confirm in the
				// palette also leaves it.
				if (SlotTable.slots[i][2] == 0) {
					if ((key == 20) || key == 0x35) {
						if (subPhase == 8) {
							handleSelect();
							handleNext();
						} else {
							handleSelect();
						}
					} else if (key == 22) {
						handleNext();
					} else if (key == 21) {
						handleBack();
					}
				}
				SlotTable.slots[i][2]++;
			}
		}
		SlotTable.releaseDone();
		return;
	}

	/**
	 * Only records the key in SlotTable; processKeys handles it in the next frame of the onEnter
	 * loop.
	 */
	public final void onKey(int keyCode) {
		SlotTable.acquire(keyCode);
	}

	public final void onKeyRepeat(int keyCode) {
		SlotTable.markDone(keyCode);
	}
}
