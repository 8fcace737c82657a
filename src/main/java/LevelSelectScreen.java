/*
 * Runs a modal level picker. The constructor stores the level arrays in statics and calls show, so
 * it returns only after the user leaves. The caller then reads levelIndex and exitCode. onEnter
 * loops in paced frames. onKey and onKeyRepeat record keys in SlotTable; pollInput turns them into
 * a phase, updateScroll slides previews, and runMenu runs option menus that can save, send, upload
 * or delete the selected level. Every preview goes through loadLevel, which keeps one
 * AvatarRenderer at a time and draws into its shared buffer for onPaint. On exit, releaseStatics
 * drops the shared data.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level picker.
 *
 * <p>Shows a preview of the selected level (via AvatarRenderer), slides
 * between levels and opens an option menu for saving, sending, uploading or
 * deleting the selected level.</p>
 */

public final class LevelSelectScreen extends BaseScreen
{
    /**
     * Ends the frame loop in onEnter; set by finish, by menu exit choices and when the last level
     * is deleted.
     */
    private boolean exitRequested;

    /**
     * Frames for the loading screen drawn in phase 7; initLayout replaces the set built by
     * initBanner.
     */
    private int[] bannerBuffer;
    /**
     * Shared level data set by the constructor and cleared by releaseStatics. Deleting a level
     * swaps in shortened arrays that are also stored on Game.
     */
    private static String[]     levelNames;
    private static int[][][]    levelParams;
    private static int[][]      levelColors;
    /**
     * Only one renderer exists at a time; loadLevel releases the old one before creating the next.
     */
    private static AvatarRenderer levelView;
    /**
     * 0=idle, 1=slide out to previous, 2=slide out to next, 3/4=slide in,
     * 5=menu, 6=leaving, 7=banner
     */
    private int phase;
    /** Selected level and the exit code passed back to the caller. */
    public int levelIndex,
        exitCode;
    /** Preview aspect ratio (fixed point) and preview region. */
    private int scale;
    /**
     * Preview size and top-left corner, centred on screen; scrollPos moves the preview
     * horizontally during slides.
     */
    private int imageWidth,
        imageHeight,
        imageX,
        imageY;
    /** Preview carousel positions and slide step. */
    private int centerX,
        imageBottom,
        scrollMin,
        scrollMax,
        scrollPos,
        scrollStartY,
        scrollStep;
    /** Level counter position. */
    private int counterX,
        counterY;
    /** Level name text position. */
    private int nameX,
        nameY;
    /**
     * Parallel label and id arrays rebuilt by loadMenuItems; ids 4, 5 and 6 match cases in
     * runMenu.
     */
    private static String[] menuItems;
    private static int[]    menuIds;

    public LevelSelectScreen(int params[][][], int colors[][], String names[])
        throws Exception
    {
        // Assigned before show because onEnter runs inside show. levelIndex still holds its
        // default 0 then, so the first preview is always level 0.
        levelParams  = params;
        levelColors  = colors;
        levelNames = names;
        show();
    }

    public final void onEnter() throws Exception
    {
        // initBanner sets phase 7, so paints during setup show the loading banner. initLayout
        // computes the positions startLevel needs. Only then does phase 0 enable input.
        initBanner();
        initLayout();
        startLevel();
        phase = 0;
        GameUtils.fadeOut(this, 16777215);
        do {
            // Cleared at the start of each pass, so onPaint shows the wait icon only if the flag
            // is set again before the repaint.
            if (Game.waitFrame) {
                Game.waitFrame = false;
            }
            // Each pass is paced from this mark by sleepUntilFrame(100).
            FrameDelay.markTime();
            updateFrame();
            refreshDisplay();
            FrameDelay.sleepUntilFrame(100);
        } while (!exitRequested);
        GameUtils.fadeIn(this, 16777215);
        // After the exit fade the statics are released, so this instance can't draw a preview
        // again.
        busy = false;
        releaseStatics();
    }

    /** Releases all static arrays and the preview view after user exits the menu. */
    private static void releaseStatics()
    {
        // Releasing the renderer and clearing the references lets the level data be collected; a
        // new screen sets them again.
        levelView.release();
        levelNames = null;
        levelParams  = null;
        levelColors  = null;
        levelView  = null;
    }

    /** Loads the initial level preview from current level index. */
    private void startLevel() throws Exception
    {
        // Frees memory before the preview renderer is allocated.
        GameUtils.collectGarbage();
        loadLevel(levelIndex, Constants.avatarScale, centerX,
            imageBottom,  imageX, imageY, imageWidth, imageHeight);
    }

    /** Computes the preview region and the text positions. */
    private void initLayout() throws Exception
    {
        // Uses the same position arguments as initBanner but 6 in place of 4, replacing the banner
        // frames.
        bannerBuffer = GameUtils.createAnimationFrames(
            MainCanvas.centerX - MainCanvas.centerX / 2,
            MainCanvas.centerY - 3, MainCanvas.centerX, 6,
            GameUtils.adjustBrightness(14267903, -50), 14483456, 10);
        GameUtils.gcRequests = -1;
        exitRequested = false;
        // 16.16 fixed-point width/height ratio; e.g. 240x320 gives 0.75, stored as 49152.
        scale       = GameUtils.fixedDivide(MainCanvas.clipWidth,
            MainCanvas.clipHeight);
        // The subtraction happens before the shifts, and <<16>>16 keeps its low 16 bits signed.
        // e.g. 320 - 4*16 - 20 - 2 = 234.
        imageHeight = MainCanvas.clipHeight - 4 * TextUtil.lineHeight()
            - Game.cornerBitmap.frameHeight(0) - 2 << 16 >> 16;
        // Width follows the screen ratio plus two character widths; e.g. 234*49152>>16 = 175, plus
        // 2*8 gives 191.
        imageWidth  = (imageHeight * scale >> 16) + 2 * TextUtil.charWidth('X');
        imageX      = MainCanvas.centerX - imageWidth / 2;
        imageY      = MainCanvas.centerY - imageHeight / 2;
        centerX     = MainCanvas.centerX;
        imageBottom = imageY + imageHeight;
        // Slide limits: a preview leaves past the left edge at 0 or past the right edge at
        // clipWidth.
        scrollMin   = 0;
        scrollMax   = MainCanvas.clipWidth;
        scrollPos   = imageX;
        scrollStartY = imageY;
        // A fifth of the screen per frame, so a slide out takes about five frames.
        scrollStep  = MainCanvas.clipWidth / 5;
        GameUtils.collectGarbage();
        // Counter and name share the same x, and both sit one and a half line heights below the
        // preview.
        counterX = nameX = MainCanvas.centerX;
        counterY = imageY + imageHeight + TextUtil.lineHeight() / 2
            + TextUtil.lineHeight();
        nameY    = imageY + imageHeight + TextUtil.lineHeight() / 2
            + TextUtil.lineHeight();
    }

    /** Prepares the banner shown before the first preview is ready. */
    private void initBanner()
    {
        // Phase 7 makes updateFrame skip input and onPaint draw the loading screen.
        busy = true;
        bannerBuffer = GameUtils.createAnimationFrames(
            MainCanvas.centerX - MainCanvas.centerX / 2,
            MainCanvas.centerY - 3, MainCanvas.centerX, 4,
            16777215, 231875122, 10);
        GameUtils.gcRequests = -1;
        phase = 7;
    }

    private void loadLevel(int index, int scale, int originX,
        int originY, int viewX, int viewY, int width,
        int height)
        throws Exception
    {
        // Releasing first, then calling System.gc, keeps two renderers from being held at once.
        if (levelView != null) {
            levelView.release();
            levelView = null;
        }
        System.gc();
        // phase is saved and restored around the renderer work, so it ends as it began.
        int curPhase = phase;
        levelView = new AvatarRenderer(scale, originX, originY, viewX,
            viewY, width, height,
            levelParams[index], levelColors[index]);
        // Marks every part visible, then draws the whole level into the shared bufferGraphics at
        // the view position; onPaint blits it through paintAt.
        GameUtils.fillBooleanArray(levelView.visible, true);
        levelView.draw(AvatarRenderer.bufferGraphics, viewX, viewY, true);
        phase = curPhase;
        refreshDisplay();
    }

    /** Builds the menu items, adding the optional entries the device supports. */
    private static void loadMenuItems() throws Exception
    {
        // Optional entries are inserted at length-2, so they always land before the last two base
        // entries, which shift down with each insert.
        menuItems = GameUtils.mapToStrings(Game.GALLERY_MENU_TEXTS, 0);
        menuIds   = Game.GALLERY_MENU_CODES;
        /* Append optional items */
        if (GameUtils.hasFileConnection()) {
            menuItems = GameUtils.addString(menuItems, menuItems.length - 2,
                TextUtil.getText(0, 19));
            menuIds   = GameUtils.addInt(menuIds,   menuIds.length   - 2, 4);
        }
        if (GameUtils.hasMultipartMessaging()) {
            menuItems = GameUtils.addString(menuItems, menuItems.length - 2,
                TextUtil.getText(0, 20));
            menuIds   = GameUtils.addInt(menuIds,   menuIds.length   - 2, 5);
        }
        // The upload entry needs the Uploads-URL application property to be present and non-empty.
        if (AppLink.midlet.getAppProperty("Uploads-URL") != null
            && !AppLink.midlet.getAppProperty("Uploads-URL").equals("")) {
            menuItems = GameUtils.addString(menuItems, menuItems.length - 2,
                TextUtil.getText(0, 21));
            menuIds   = GameUtils.addInt(menuIds, menuIds.length - 2, 6);
        }
    }


    /** Runs the OptionMenu and handles selection callbacks. */
    private void runMenu() throws Exception
    {
        // The menu reappears after every choice that leaves done false: save, send, upload, a
        // declined delete and unknown ids.
        loadMenuItems();
        boolean done = false;
        do {
            int action;
            switch (action = OptionMenu.showMenu(null, menuItems, menuIds, 1,
                Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                1, 2, 1, false, 0, -1, 2)) {
                // Leaves the screen with exitCode -1000.
                case -1000:
                    exitCode      = -1000;
                    exitRequested = true;
                    done          = true;
                    break;
                case -1: /* Cancel */
                    // Cancel returns to idle, and updateFrame resumes scrolling on the next frame.
                    phase = 0;
                    done  = true;
                    break;
                case 4: /* Save image to file */
                    int fileSize;
                    // Returns the chosen size index, or -1 when cancelled, in which case nothing
                    // is rendered.
                    if ((fileSize = OptionMenu.showMenuValuesFull(
                        TextUtil.getTitle(26), Game.SIZE_OPTIONS, 1,
                        Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                        1, 2, 0, 0, -1, 2)) != -1) {
                        // Overwrites the scale field with height/width, the inverse of
                        // initLayout's ratio. e.g. 240x320 gives 87381, so renderWidth 480 gives
                        // renderHeight 639, and renderScale grows avatarScale by 639/imageHeight.
                        scale          = GameUtils.fixedDivide(
                            MainCanvas.clipHeight, MainCanvas.clipWidth);
                        int renderWidth  = GameUtils.getLayoutWidth(fileSize);
                        int renderHeight = renderWidth * scale >> 16;
                        int renderX      = renderWidth / 2;
                        int renderScale  = GameUtils.fixedMultiply(Constants.avatarScale,
                            GameUtils.fixedDivide(renderHeight, imageHeight));
                        String name;
                        // Offers the current level name as the default; null means the prompt was
                        // cancelled.
                        if ((name = GameUtils.promptInput(
                            levelNames[levelIndex])) != null) {
                            Game.setBusy(this, true);
                            busy = false;
                            try {
                                // The preview is released so the larger render has room.
                                if (levelView != null) {
                                    levelView.release();
                                    levelView = null;
                                }
                                System.gc();
                                FrameDelay.delay(500L);
                                // Free memory is checked against width*height*12 bytes, e.g.
                                // 480*639*12 = 3,680,640. Throwing early lands in the catch that
                                // restores the preview.
                                if (Runtime.getRuntime().freeMemory() <
                                    renderWidth * renderHeight * 4 * 3) {
                                    throw new OutOfMemoryError();
                                }
                                // Renders at origin 0,0 at full render size into
                                // AvatarRenderer.buffer, which saveImageFile then writes.
                                loadLevel(levelIndex, renderScale,
                                    renderX, renderHeight, 0, 0,
                                    renderWidth, renderHeight);
                                GameUtils.saveImageFile(name,
                                    AvatarRenderer.buffer);
                                // Success and both catch paths each rebuild the screen-sized
                                // preview, so levelView exists again for onPaint.
                                loadLevel(levelIndex, Constants.avatarScale,
                                    centerX, imageBottom, imageX, imageY,
                                    imageWidth, imageHeight);
                            } catch (OutOfMemoryError e) {
                                loadLevel(levelIndex, Constants.avatarScale,
                                    centerX, imageBottom, imageX, imageY,
                                    imageWidth, imageHeight);
                            } catch (Exception e) {
                                loadLevel(levelIndex, Constants.avatarScale,
                                    centerX, imageBottom, imageX, imageY,
                                    imageWidth, imageHeight);
                            }
                        }
                    }
                    busy = true;
                    break;
                case 5: /* Send the image as a multipart message */
                    int messageSize;
                    // Same size choice and render steps as saving, but the image is sent with a
                    // typed message to a typed number.
                    if ((messageSize = OptionMenu.showMenuValuesFull(
                        TextUtil.getTitle(26), Game.SIZE_OPTIONS, 1,
                        Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                        1, 2, 0, 0, -1, 2)) != -1) {
                        scale          = GameUtils.fixedDivide(
                            MainCanvas.clipHeight, MainCanvas.clipWidth);
                        int renderWidth  = GameUtils.getLayoutWidth(messageSize);
                        int renderHeight = renderWidth * scale >> 16;
                        int renderX      = renderWidth / 2;
                        int renderScale  = GameUtils.fixedMultiply(Constants.avatarScale,
                            GameUtils.fixedDivide(renderHeight, imageHeight));
                        try {
                            busy = true;
                            String message;
                            String number;
                            // Both prompts must return non-null; cancelling either skips sending.
                            if ((message = GameUtils.promptText("")) != null &&
                                (number = GameUtils.promptNumber()) != null) {
                                Game.setBusy(this, true);
                                busy = false;
                                String result;

                                if (levelView != null) {
                                    levelView.release();
                                    levelView = null;
                                }
                                System.gc();
                                FrameDelay.delay(500L);
                                if (Runtime.getRuntime().freeMemory() <
                                    renderWidth * renderHeight * 4 * 3) {
                                    throw new OutOfMemoryError();
                                }
                                loadLevel(levelIndex, renderScale,
                                    renderX, renderHeight, 0, 0,
                                    renderWidth, renderHeight);
                                // sendMms returns a status text, which the dialog below shows
                                // whether sending worked or not.
                                result = GameUtils.sendMms(
                                    AvatarRenderer.buffer, message, number);
                                loadLevel(levelIndex, Constants.avatarScale,
                                    centerX, imageBottom, imageX, imageY,
                                    imageWidth, imageHeight);
                                busy          = true;
                                ScrollBox.showDialog(null, result, 1,
                                    Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                                    1, 2, 0, false);
                            }
                        } catch (OutOfMemoryError e) {
                            loadLevel(levelIndex, Constants.avatarScale,
                                centerX, imageBottom, imageX, imageY,
                                imageWidth, imageHeight);
                            busy = true;
                            ScrollBox.showDialog(null, TextUtil.getText(1, 11),
                                MainCanvas.centerX,
                                Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                                0, 2, 0, true);
                        } catch (Exception e) {
                            loadLevel(levelIndex, Constants.avatarScale,
                                centerX, imageBottom, imageX, imageY,
                                imageWidth, imageHeight);
                            busy = true;
                            ScrollBox.showDialog(null, TextUtil.getText(1, 26),
                                MainCanvas.centerX,
                                Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                                0, 2, 0, true);
                        }
                    }
                    break;
                // Checks memory against the preview size times 12 bytes before the upload.
                case 6: /* Upload the selected level */
                    try {
                        Game.setBusy(this, false);
                        if (Runtime.getRuntime().freeMemory() <
                            imageWidth * imageHeight * 4 * 3) {
                            throw new OutOfMemoryError();
                        }
                        GameUtils.uploadFile(this, levelNames[levelIndex]);
                        // Resetting SlotTable drops key presses left over from the upload.
                        SlotTable.reset();
                        Game.setBusy(this, false);
                    } catch (OutOfMemoryError e) {
                        busy = true;
                        ScrollBox.showDialog(null, TextUtil.getText(1, 11),
                            MainCanvas.centerX,
                            Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                            0, 2, 0, true);
                    } catch (Exception e) {
                        busy = true;
                        ScrollBox.showDialog(null, TextUtil.getText(1, 26),
                            MainCanvas.centerX,
                            Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                            0, 2, 0, true);
                    }
                    break;
                case 10: /* Leave with exit code 12 */
                    // Phase 6 makes onPaint skip the preview and labels while the exit fade runs;
                    // the caller receives exitCode 12.
                    Game.setBusy(this, true);
                    phase     = 6;
                    exitCode  = 12;
                    exitRequested = true;
                    done     = true;
                    Game.setBusy(this, false);
                    break;
                case 11: /* Delete currently selected level */
                    // Deletes only if the first YES_NO option, index 0, is chosen.
                    if (OptionMenu.showMenuValuesFull(
                        TextUtil.getText(1, 5), Game.YES_NO_OPTIONS, 1,
                        Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT,
                        1, 2, 0, 0, -1, 2) ==
                        0) {
                        busy = false;
                        Game.setBusy(this, true);
                        // Removes the entry at levelIndex from all three arrays, keeps Game's
                        // copies in step and saves them.
                        Game.savedParams  = GameUtils.removeSlice(levelParams,  levelIndex);
                        Game.savedColors  = GameUtils.removeRow(levelColors,   levelIndex);
                        Game.savedNames = GameUtils.removeString(levelNames, levelIndex);
                        levelParams  = Game.savedParams;
                        levelColors  = Game.savedColors;
                        levelNames = Game.savedNames;
                        Game.saveGallery();
                        // Deleting the last level ends the screen with exitCode -1000.
                        if (levelParams.length <= 0) {
                            /* No levels left -- exit */
                            phase     = 6;
                            exitCode  = -1000;
                            exitRequested = true;
                        } else {
                            /* Select the previous level */
                            levelIndex = (levelIndex > 0) ? levelIndex - 1 : 0;
                            phase   = 0;
                            loadLevel(levelIndex, Constants.avatarScale,
                                centerX, imageBottom, imageX, imageY,
                                    imageWidth, imageHeight);
                        }
                        done = true;
                        busy = true;
                    }
                    break;
                default:
                    break;
            }
        } while (!done);
    }

    /**
     * Phases 1 and 2 slide the preview off one side, wrap it to the other side with the new level
     * loaded, and phases 3 and 4 slide it back to imageX. e.g. step 48, imageX 24, width 191: 24,
     * 72 … 264, then -191 and back up to 24.
     */
    private void updateScroll() throws Exception
    {
        // Rebuilds the menu arrays on every call.
        loadMenuItems();
        if (phase == 2) {
            if (scrollPos < scrollMax) {
                scrollPos += scrollStep;
                return;
            }
            // Placed a full preview width left of scrollMin so it enters from off screen.
            scrollPos = scrollMin - imageWidth;
            nextLevel();
            phase = 3;
            return;
        }
        if (phase == 1) {
            if (scrollPos + imageWidth > scrollMin) {
                scrollPos -= scrollStep;
                return;
            }
            // Placed a full preview width beyond scrollMax so it enters from the right.
            scrollPos = scrollMax + imageWidth;
            previousLevel();
            phase = 4;
            return;
        }
        if (phase == 4) {
            if (scrollPos > imageX) {
                scrollPos -= scrollStep;
            }
            // The clamp stops the last step from overshooting imageX before returning to idle.
            if (scrollPos <= imageX) {
                scrollPos = imageX;
                phase  = 0;
            }
        } else if (phase == 3) {
            if (scrollPos < imageX) {
                scrollPos += scrollStep;
            }
            if (scrollPos >= imageX) {
                scrollPos = imageX;
                phase  = 0;
            }
        }
    }

    private void updateFrame() throws Exception
    {
        // No input while the banner phase is set. Phase 5 runs the blocking menu and skips
        // scrolling for that frame.
        if (phase != 7) {
            pollInput();
            if (phase == 5) {
                runMenu();
                return;
            }
            updateScroll();
        }
    }

    public final void onPaint(Graphics graphics) throws Exception
    {
        graphics.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        // Phase 7 draws only the loading banner. Phase 6 draws no preview or labels, but the wait
        // icon and the transition still draw.
        if (phase != 7) {
            if (phase != 6) {
                /* Clear background */
                GameUtils.fillScreen(graphics, 16777215);

                /* Draw level preview */
                if (levelView != null) {
                    // Blits the buffer loadLevel drew into, at the current slide position.
                    AvatarRenderer.paintAt(graphics, scrollPos, scrollStartY);
                }

                /* Truncate level name to fit width */
                String name = TextUtil.truncate(levelNames[levelIndex],
                    MainCanvas.clipWidth / 2);

                /* Draw labels */
                TextUtil.resetStyle();
                graphics.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
                // The counter is 1-based, e.g. index 2 of 5 shows "3 / 5".
                TextUtil.drawText(graphics,  counterX, counterY - 1, -16777183,
                    (levelIndex + 1) + " / " + levelParams.length);
                TextUtil.drawText(graphics, nameX, nameY, -16777199, name.toUpperCase());
                TextUtil.resetStyle();

                /* Soft-key and header images */
                if (phase == 0) {
                    // The check icon is drawn only while idle.
                    Game.checkBitmap.drawFrame(graphics, 0, 1, MainCanvas.clipHeight,
                        -16777180, 0);
                }
                Game.titleBitmap.drawFrame(graphics,  0, 1,  1, -16777196, 0);
                Game.clockBitmap.drawFrame(graphics, 0,
                    MainCanvas.clipWidth - Game.cornerBitmap.frameWidth(0),
                    Game.titleBitmap.frameHeight(0),  -16777176, 0);
                Game.cornerBitmap.drawFrame(graphics, 0, MainCanvas.clipWidth,
                    0, -16777192, 0);
            }
            if (Game.waitFrame) {
                Game.waitBitmap.drawFrame(graphics, 0, MainCanvas.centerX,
                    MainCanvas.centerY, -16777213, 0);
            }
        } else {
            GameUtils.drawLoadingScreen(graphics, bannerBuffer,
                GameUtils.gcRequests,  17,  14267903);
        }
        // The transition overlay is drawn last in every phase, so fades cover everything else.
        GameUtils.drawTransition(graphics);
    }

    private void previousLevel() throws Exception
    {
        // Wraps to the last level when stepping back from 0.
        levelIndex--;
        if (levelIndex < 0) {
            levelIndex = levelParams.length - 1;
        }
        loadLevel(levelIndex, Constants.avatarScale, centerX,
            imageBottom, imageX, imageY, imageWidth, imageHeight);
    }

    private void nextLevel() throws Exception
    {
        // Wraps to 0 after the last level.
        levelIndex++;
        if (levelIndex >= levelParams.length) {
            levelIndex = 0;
        }
        loadLevel(levelIndex, Constants.avatarScale, centerX,
            imageBottom, imageX, imageY, imageWidth, imageHeight);
    }

    private void onCancelKey()
    {
        requestMenu();
    }

    private void finish()
    {
        exitRequested = true;
    }

    private void requestMenu()
    {
        phase = 5;
    }

    private void pollInput()
        throws Exception
    {
        // Scans every key slot. Only slots in state -1002, or in state -1003 on their first pass,
        // count.
        for (int i = 0; i < SlotTable.slots.length; i++) {
            int keyCode = SlotTable.slots[i][0];
            if (SlotTable.slots[i][1] == -1002 ||
                (SlotTable.slots[i][1] == -1003 && SlotTable.slots[i][2] == 0)) {
                // Navigation fires on the first pass and on every even pass, so a held key keeps
                // sliding; it needs at least two levels and ignores four key codes.
                if ((SlotTable.slots[i][2] == 0 || SlotTable.slots[i][2] % 2 == 0) &&
                    keyCode != 12288 && keyCode != 50 &&
                    keyCode != 16384 && keyCode != 56) {
                    if ((keyCode == 4096 || keyCode == 52) && levelParams.length > 1) {
                        phase = 1;
                    } else if ((keyCode == 8192 || keyCode == 54) && levelParams.length > 1) {
                        phase = 2;
                    }
                }
                // Menu, exit and toggle keys act only on a slot's first pass, so holding them
                // doesn't repeat.
                if (SlotTable.slots[i][2] == 0) {
                    if (keyCode == 20 || keyCode == 53) { /* Open the menu */
                        onCancelKey();
                    } else if (keyCode == 22) { /* Leave the screen */
                        finish();
                    } else if (keyCode == 21) { /* Toggle the menu */
                        if (phase == 0) {
                            requestMenu();
                        } else if (phase == 5) {
                            phase = 0;
                        }
                    }
                }
                // Counts passes for this slot; the navigation test above relies on the count's
                // parity.
                SlotTable.slots[i][2]++;
            }
        }
        // Runs after the scan so slots marked done by onKeyRepeat are cleared only once this frame
        // has seen them.
        SlotTable.releaseDone();
    }

    public final void onKey(int keyCode)
    {
        // Only records the key; pollInput acts on it during the next frame.
        SlotTable.acquire(keyCode);
    }

    public final void onKeyRepeat(int keyCode)
    {
        SlotTable.markDone(keyCode);
    }
}
