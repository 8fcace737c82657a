/*
 * Builds a face avatar from fourteen sprite parts and paints it into a shared off-screen image or
 * onto a caller's Graphics. The constructor stores geometry and the static params and colors
 * tables, loads the part sprites into the static parts array if they are not loaded yet, and
 * allocates the buffer. Each draw runs layoutParts, which derives every part's position, scale and
 * rotation from params, and then paints the parts back to front. Most parts hang off anchors of
 * the head frame; moustache, beard, brows and sideboard hang off the nose, mouth, eyes and right
 * ear in turn. Mirror toggles made while drawing paired parts are cleared by clearMirrors at the
 * end of draw, and paint or paintAt later copy the buffer out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarRenderer {
    public int[] shuffle = new int[]{13, 8, 0, 15, 1, 6, 14, 4, 2, 5, 9, 10, 3, 7, 11, 12};

    /**
     * 16.16 fixed-point factor: 0x10000 keeps sizes and 0x8000 halves them; it scales both the
     * sprite frames and the params offsets.
     */
    private int scale;
    /**
     * Point the body is placed at before the params row 5 and row 6 offsets are added; originX is
     * also the centre line for the details part.
     */
    public int originX;
    public int originY;
    /**
     * Top-left of the drawing area: the background starts here and paint copies the buffer here.
     */
    private int viewX;
    private int viewY;
    /**
     * Size of the off-screen buffer and the size the background is stretched to.
     */
    private int width;
    private int height;
    /**
     * Per-part positions, one X and one Y each, rewritten by every layoutParts call; draw
     * subtracts the caller's gX and gY from them.
     */
    private int bodyX;
    private int headX;
    private int hairX;
    private int noseX;
    private int rightEarX;
    private int leftEarX;
    private int rightEyeX;
    private int leftEyeX;
    private int mouthX;
    private int leftBrowX;
    private int rightBrowX;
    private int beardX;
    private int moustacheX;
    private int fringeX;
    private int sideboardX;
    private int detailsX;
    private int backX;
    private int bodyY;
    private int headY;
    private int hairY;
    private int noseY;
    private int rightEarY;
    private int leftEarY;
    private int rightEyeY;
    private int leftEyeY;
    private int mouthY;
    private int leftBrowY;
    private int rightBrowY;
    private int beardY;
    private int moustacheY;
    private int fringeY;
    private int sideboardY;
    private int detailsY;
    private int backY;
    /**
     * Reference point for the details part: resetPositions sets it to the middle of the view, and
     * layoutParts moves it to originX at the nose-anchor height of the head.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Shared sprites by index: 0 body, 1 head, 2 eye, 3 eyebrow, 4 nose, 5 mouth, 6 ear, 7 fringe,
     * 8 hair, 9 moustache, 10 beard, 11 sideboard, 12 details, 13 background. They stay loaded
     * across instances until releaseParts.
     */
    public static Sprite[] parts;
    /**
     * Rows are indexed by part. Row 0 picks the frame, and a value of 0 hides the part. Rows 1+2+3
     * sum to the X scale and rows 1+2+4 to the Y scale. Rows 5 and 6 are offsets scaled by scale,
     * row 7 spreads the paired eyes, ears and brows, and row 8 is passed to rotate.
     */
    public static int[][] params;
    /**
     * Palette slots: 0 and 1 feed layers c1 and c2 of body, ears and head; 2 eyes, 3 brows, 4 and
     * 5 hair and fringe, 6 sideboard, 7 beard, 8 moustache, 9 details, 15 body c6.
     */
    public static int[] colors;
    /**
     * Sixteen flags read through isVisible. Flags 0 to 13 match part indices, 14 is the left eye
     * and 15 the left ear, so those mirrored copies are routed apart from flags 2 and 6.
     */
    public boolean[] visible;
    public boolean ready;
    /**
     * Static, so the most recently constructed renderer owns it and paintAt can copy it without an
     * instance.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;

    /**
     * frames becomes the shared params table and colors the shared palette, so a second instance
     * replaces them for every instance. width and height must be set before loadParts sizes the
     * buffer, and loadParts must run before resetPositions because it creates the visible array.
     */
    public AvatarRenderer(int scale, int originX, int originY, int viewX, int viewY, int width, int height, int[][] frames, int[] colors) throws Exception {
        this.scale = scale;
        this.originX = originX;
        this.originY = originY;
        this.viewX = viewX;
        this.viewY = viewY;
        this.width = width;
        this.height = height;
        AvatarRenderer.params = frames;
        AvatarRenderer.colors = colors;
        loadParts();
        resetPositions();
    }

    /**
     * The buffer and flags are made on every call, but the sprites only when parts is null. Each
     * sprite load is followed by a GameUtils collection call with a status label.
     */
    private void loadParts() throws Exception {
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        visible = new boolean[16];
        System.gc();
        if (parts == null) {
            parts = new Sprite[14];
            parts[0] = new Sprite(FrameDelay.readFile("body.vgg"));
            GameUtils.collectGarbageWithStatus("1");
            parts[1] = new Sprite(FrameDelay.readFile("head.vgg"));
            GameUtils.collectGarbageWithStatus("2");
            parts[4] = new Sprite(FrameDelay.readFile("nose.vgg"));
            GameUtils.collectGarbageWithStatus("2");
            parts[5] = new Sprite(FrameDelay.readFile("mouth.vgg"));
            GameUtils.collectGarbageWithStatus("3");
            parts[2] = new Sprite(FrameDelay.readFile("eye.vgg"));
            GameUtils.collectGarbageWithStatus("4");
            parts[3] = new Sprite(FrameDelay.readFile("eyebrow.vgg"));
            GameUtils.collectGarbageWithStatus("5");
            parts[6] = new Sprite(FrameDelay.readFile("ear.vgg"));
            GameUtils.collectGarbageWithStatus("6");
            parts[9] = new Sprite(FrameDelay.readFile("moustache.vgg"));
            GameUtils.collectGarbageWithStatus("7");
            parts[10] = new Sprite(FrameDelay.readFile("beard.vgg"));
            GameUtils.collectGarbageWithStatus("8");
            parts[11] = new Sprite(FrameDelay.readFile("sideboard.vgg"));
            GameUtils.collectGarbageWithStatus("9");
            parts[8] = new Sprite(FrameDelay.readFile("hair.vgg"));
            GameUtils.collectGarbageWithStatus("10");
            parts[7] = new Sprite(FrameDelay.readFile("fringe.vgg"));
            GameUtils.collectGarbageWithStatus("11");
            parts[12] = new Sprite(FrameDelay.readFile("details.vgg"));
            GameUtils.collectGarbageWithStatus("12");
            parts[13] = new Sprite(FrameDelay.readFile("background.vgg"));
            GameUtils.collectGarbageWithStatus("15");
        } else GameUtils.collectGarbageTimes(16);
    }

    /**
     * Gives body, background and the details anchor their starting places. anchorY starts at the
     * vertical middle of the view: viewY 20 and height 100 give 70. All visibility flags are
     * filled with true, so the buffer receives every part until the caller clears some.
     */
    private void resetPositions() {
        bodyX = originX;
        bodyY = originY;
        backX = viewX;
        backY = viewY;
        anchorX = originX;
        anchorY = viewY + height / 2;
        GameUtils.fillBooleanArray(visible, true);
    }

    /**
     * Drops the buffer and the shared params and colors, which affects every instance because they
     * are static. parts is kept, so a new renderer skips reloading the files. draw, paint and
     * paintAt need a new construction afterwards.
     */
    public final void release() {
        if(params != null) params = null;
        if(colors != null) colors = null;
        if(visible != null) visible = null;
        if(buffer != null) buffer = null;
        if(bufferGraphics != null) bufferGraphics = null;
        System.gc();
    }

    /**
     * With parts null, the next constructor loads all fourteen sprite files again.
     */
    public static void releaseParts() {
        if(parts != null) parts = null;
        System.gc();
    }

    /**
     * Clears the mirror flag on the current frame of every part that draw may toggle, so the
     * toggle pairs in the next draw start unmirrored; mouth and background are never toggled and
     * are not listed. Frames are picked straight from params row 0, without getFrame's fallback.
     */
    private static void clearMirrors() {
        parts[0].getFrame(params[0][0]).clearMirror();
        parts[1].getFrame(params[0][1]).clearMirror();
        parts[4].getFrame(params[0][4]).clearMirror();
        parts[6].getFrame(params[0][6]).clearMirror();
        parts[3].getFrame(params[0][3]).clearMirror();
        parts[8].getFrame(params[0][8]).clearMirror();
        parts[7].getFrame(params[0][7]).clearMirror();
        parts[11].getFrame(params[0][11]).clearMirror();
        parts[9].getFrame(params[0][9]).clearMirror();
        parts[10].getFrame(params[0][10]).clearMirror();
        parts[2].getFrame(params[0][2]).clearMirror();
        parts[12].getFrame(params[0][12]).clearMirror();
    }

    /**
     * A row-0 value of 0 or below falls back to frame 1, so hidden parts still supply anchors for
     * layout; for example, params[0][9] = 0 returns moustache frame 1.
     */
    private static Skin getFrame(int index) {
        if(params[0][index] > 0) return parts[index].getFrame(params[0][index]);
        else return parts[index].getFrame(1);
    }

    /**
     * fixedMultiply combines the summed params scale with the renderer's scale before it is set on
     * the frame.
     */
    private void setFrameX(Skin part, int x) {
        part.setScaleX(GameUtils.fixedMultiply(x, scale));
    }

    private void setFrameY(Skin part, int y) {
        part.setScaleY(GameUtils.fixedMultiply(y, scale));
    }

    // 16.16 fixed-point scaling
    private int scaledX(int index) {
        // For example, with scale 0x8000 an offset of 10 becomes 10*32768>>16 = 5. The product
        // must fit in an int, so the offset times scale has to stay below 2^31.
        return params[5][index] * scale >> 16;
    }

    private int scaledY(int index) {
        return params[6][index] * scale >> 16;
    }

    /**
     * Each frame gets its scale before its anchors are read. A part's position is the anchor of
     * the part it hangs on plus its own scaled offset. The order matters: head needs body, facial
     * parts need headBase, and moustache, beard, brows and sideboard need nose, mouth, eyes and
     * right ear first.
     */
    private void layoutParts() {
        int headBaseX = 0;
        int headBaseY = 0;
        setFrameX(getFrame(0), params[1][0] + params[2][0] + params[3][0]);
        setFrameY(getFrame(0), params[1][0] + params[2][0] + params[4][0]);
        setFrameX(getFrame(1), params[1][1] + params[2][1] + params[3][1]);
        setFrameY(getFrame(1), params[1][1] + params[2][1] + params[4][1]);
        bodyX = originX + scaledX(0);
        bodyY = originY + scaledY(0);
        // The head is placed by the body's anchor 1 relative to its anchor 0. For example, anchors
        // at X 0 and 3 with bodyX 100 and zero offset give headX 97.
        headX = bodyX - (getFrame(0).getFrame(1).offsetX - getFrame(0).getFrame(0).offsetX) + scaledX(1);
        headY = bodyY - (getFrame(0).getFrame(1).offsetY - getFrame(0).getFrame(0).offsetY) + scaledY(1);
        // headBase removes the head's anchor 8, which the head is drawn with, so the head's other
        // anchors can be added to it: 0 fringe, 1 hair, 2 left ear, 3 right ear, 4 left eye, 5
        // right eye, 6 mouth, 7 nose.
        headBaseX = headX - getFrame(1).getFrame(8).offsetX;
        headBaseY = headY - getFrame(1).getFrame(8).offsetY;
        setFrameX(getFrame(8), params[1][8] + params[2][8] + params[3][8]);
        setFrameY(getFrame(8), params[1][8] + params[2][8] + params[4][8]);
        getFrame(8).rotate(getFrame(8).getFrame(0).offsetX, getFrame(8).getFrame(0).offsetY, params[8][8]);
        hairX = headBaseX + getFrame(1).getFrame(1).offsetX + scaledX(8);
        hairY = headBaseY + getFrame(1).getFrame(1).offsetY + scaledY(8);
        setFrameX(getFrame(6), params[1][6] + params[2][6] + params[3][6]);
        setFrameY(getFrame(6), params[1][6] + params[2][6] + params[4][6]);
        getFrame(6).rotate(getFrame(6).getFrame(1).offsetX, getFrame(6).getFrame(1).offsetY, params[8][6]);
        // Row 7 moves the two copies in opposite directions: params[7][6] = 4 shifts leftEarX by
        // +4 and rightEarX by -4.
        leftEarX = headBaseX + getFrame(1).getFrame(2).offsetX + scaledX(6) + params[7][6];
        leftEarY = headBaseY + getFrame(1).getFrame(2).offsetY + scaledY(6);
        setFrameX(getFrame(4), params[1][4] + params[2][4] + params[3][4]);
        setFrameY(getFrame(4), params[1][4] + params[2][4] + params[4][4]);
        noseX = headBaseX + getFrame(1).getFrame(7).offsetX + scaledX(4);
        noseY = headBaseY + getFrame(1).getFrame(7).offsetY + scaledY(4);
        setFrameX(getFrame(9), params[1][9] + params[2][9] + params[3][9]);
        setFrameY(getFrame(9), params[1][9] + params[2][9] + params[4][9]);
        // The moustache hangs from the nose by moving from the nose's draw anchor 1 to its anchor
        // 0. These anchors are read before the nose is rotated a few steps below.
        moustacheX = noseX - getFrame(4).getFrame(1).offsetX + getFrame(4).getFrame(0).offsetX + scaledX(9);
        moustacheY = noseY - getFrame(4).getFrame(1).offsetY + getFrame(4).getFrame(0).offsetY + scaledY(9);
        getFrame(9).rotate(getFrame(9).getFrame(0).offsetX, getFrame(9).getFrame(0).offsetY, params[8][9]);
        setFrameX(getFrame(4), params[1][4] + params[2][4] + params[3][4]);
        setFrameY(getFrame(4), params[1][4] + params[2][4] + params[4][4]);
        getFrame(4).rotate(getFrame(4).getFrame(1).offsetX, getFrame(4).getFrame(1).offsetY, params[8][4]);
        setFrameX(getFrame(5), params[1][5] + params[2][5] + params[3][5]);
        setFrameY(getFrame(5), params[1][5] + params[2][5] + params[4][5]);
        getFrame(5).rotate(getFrame(5).getFrame(1).offsetX, getFrame(5).getFrame(1).offsetY, params[8][5]);
        mouthX = headBaseX + getFrame(1).getFrame(6).offsetX + scaledX(5);
        mouthY = headBaseY + getFrame(1).getFrame(6).offsetY + scaledY(5);
        setFrameX(getFrame(10), params[1][10] + params[2][10] + params[3][10]);
        setFrameY(getFrame(10), params[1][10] + params[2][10] + params[4][10]);
        getFrame(10).rotate(getFrame(10).getFrame(0).offsetX, getFrame(10).getFrame(0).offsetY, params[8][10]);
        // The beard hangs from the mouth the same way, from the mouth's anchor 1 to its anchor 0.
        beardX = mouthX - getFrame(5).getFrame(1).offsetX + getFrame(5).getFrame(0).offsetX + scaledX(10);
        beardY = mouthY - getFrame(5).getFrame(1).offsetY + getFrame(5).getFrame(0).offsetY + scaledY(10);
        setFrameX(getFrame(3), params[1][3] + params[2][3] + params[3][3]);
        setFrameY(getFrame(3), params[1][3] + params[2][3] + params[4][3]);
        setFrameX(getFrame(2), params[1][2] + params[2][2] + params[3][2]);
        setFrameY(getFrame(2), params[1][2] + params[2][2] + params[4][2]);
        getFrame(2).rotate(getFrame(2).getFrame(1).offsetX, getFrame(2).getFrame(1).offsetY, params[8][2]);
        leftEyeX = headBaseX + getFrame(1).getFrame(4).offsetX + scaledX(2) + params[7][2];
        leftEyeY = headBaseY + getFrame(1).getFrame(4).offsetY + scaledY(2);
        rightEyeX = headBaseX + getFrame(1).getFrame(5).offsetX + scaledX(2) - params[7][2];
        rightEyeY = headBaseY + getFrame(1).getFrame(5).offsetY + scaledY(2);
        // The brows rotate by the negated row 8 value, unlike every other part.
        getFrame(3).rotate(getFrame(3).getFrame(0).offsetX, getFrame(3).getFrame(0).offsetY, -params[8][3]);
        // Each brow is placed from the opposite-named eye, moving from the eye's anchor 1 to its
        // anchor 0. The right brow reuses the left brow's Y, so the pair stays level.
        leftBrowX = rightEyeX - getFrame(2).getFrame(1).offsetX + getFrame(2).getFrame(0).offsetX + scaledX(3) - params[7][3];
        leftBrowY = rightEyeY - getFrame(2).getFrame(1).offsetY + getFrame(2).getFrame(0).offsetY + scaledY(3);
        rightBrowX = leftEyeX - getFrame(2).getFrame(1).offsetX + getFrame(2).getFrame(0).offsetX + scaledX(3) + params[7][3];
        rightBrowY = leftBrowY;
        setFrameX(getFrame(7), params[1][7] + params[2][7] + params[3][7]);
        setFrameY(getFrame(7), params[1][7] + params[2][7] + params[4][7]);
        getFrame(7).rotate(getFrame(7).getFrame(0).offsetX, getFrame(7).getFrame(0).offsetY, params[8][7]);
        fringeX = headBaseX + getFrame(1).getFrame(0).offsetX + scaledX(7);
        fringeY = headBaseY + getFrame(1).getFrame(0).offsetY + scaledY(7);
        // The ear scale and rotation are applied again before the right ear and the sideboard read
        // the ear's anchors.
        setFrameX(getFrame(6), params[1][6] + params[2][6] + params[3][6]);
        setFrameY(getFrame(6), params[1][6] + params[2][6] + params[4][6]);
        getFrame(6).rotate(getFrame(6).getFrame(1).offsetX, getFrame(6).getFrame(1).offsetY, params[8][6]);
        rightEarX = headBaseX + getFrame(1).getFrame(3).offsetX + scaledX(6) - params[7][6];
        rightEarY = headBaseY + getFrame(1).getFrame(3).offsetY + scaledY(6);
        setFrameX(getFrame(11), params[1][11] + params[2][11] + params[3][11]);
        setFrameY(getFrame(11), params[1][11] + params[2][11] + params[4][11]);
        getFrame(11).rotate(getFrame(11).getFrame(0).offsetX, getFrame(11).getFrame(0).offsetY, params[8][11]);
        sideboardX = rightEarX - getFrame(6).getFrame(1).offsetX + getFrame(6).getFrame(0).offsetX + scaledX(11);
        sideboardY = rightEarY - getFrame(6).getFrame(1).offsetY + getFrame(6).getFrame(0).offsetY + scaledY(11);
        setFrameX(getFrame(12), params[1][12] + params[2][12] + params[3][12]);
        setFrameY(getFrame(12), params[1][12] + params[2][12] + params[4][12]);
        anchorX = originX;
        // Details are centred on originX by subtracting half of computeWidth, and they sit at the
        // head's nose-anchor height. For example, width 40 and originX 120 give detailsX 100
        // before the offset.
        anchorY = headBaseY + getFrame(1).getFrame(7).offsetY;
        getFrame(12).rotate(getFrame(12).getFrame(0).offsetX, getFrame(12).getFrame(0).offsetY, params[8][12]);
        detailsX = anchorX - GameUtils.computeWidth(getFrame(12)) / 2 + scaledX(12);
        detailsY = anchorY + scaledY(12);
    }

    // On the off-screen buffer only parts flagged visible are drawn; elsewhere only the others
    private boolean isVisible(Graphics g, boolean drawnOnce, int i) {
        // With visible[8] false and drawnOnce false, the hair is skipped on the buffer and drawn
        // on any other Graphics; with drawnOnce set, every part is drawn.
        if (drawnOnce) return true;
        if (g == bufferGraphics) return visible[i];
        else if (!visible[i]) return true;
        return false;
    }


    /**
     * Lays out the parts, then paints them back to front so later parts cover earlier ones:
     * background, hair, body, left ear, head, right ear, left eye, nose, right eye, moustache,
     * mouth, beard, brows, fringe, sideboard, details. Subtracting gX and gY lets the target's
     * origin differ from screen space.
     */
    public final void draw(Graphics g, int gX, int gY, boolean drawnOnce) throws Exception {
        layoutParts();
        g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        int eyePrepared = 0;
        int earPrepared = 0;
        // A black rectangle the size of the buffer is filled at 0,0 on g before any part.
        if (drawnOnce) {
            g.setColor(0);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }
        // The background is reset and stretched to the view size, then drawn from its top-left
        // anchor.
        if (isVisible(g, drawnOnce, 13)) {
            if (params[0][13] > 0) {
                getFrame(13).resetTransform();
                GameUtils.setScaledSize(getFrame(13), width, height);
                if(g != null) getFrame(13).draw(g, backX - gX, backY - gY, getFrame(13).getAnchor("lu"));
            }
        }
        if (isVisible(g, drawnOnce, 8)) {
            if (params[0][8] > 0) {
                getFrame(8).setPalette("c3", colors[4]);
                getFrame(8).setPalette("c4", colors[5]);
                getFrame(8).draw(g, hairX - gX, hairY - gY, getFrame(8).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 0)) {
            if (params[0][0] > 0) {
                getFrame(0).setPalette("c1", colors[0]);
                getFrame(0).setPalette("c2", colors[1]);
                getFrame(0).setPalette("c6", colors[15]);
                getFrame(0).draw(g, bodyX - gX, bodyY - gY, getFrame(0).getFrame(1));
            }
        }
        if (isVisible(g, drawnOnce, 15)) {
            // earPrepared tells the right ear whether the palette is already set or the left ear's
            // mirror must be toggled back.
            earPrepared = 1;
            if (params[0][6] > 0) {
                getFrame(6).setPalette("c1", colors[0]);
                getFrame(6).setPalette("c2", colors[1]);
                // The left ear is the ear frame mirrored about its anchor-1 X.
                getFrame(6).toggleMirror(getFrame(6).getFrame(1).offsetX);
                getFrame(6).draw(g, leftEarX - gX, leftEarY - gY, getFrame(6).getFrame(1));
            }
        }
        if (isVisible(g, drawnOnce, 1)) {
            if (params[0][1] > 0) {
                getFrame(1).setPalette("c1", colors[0]);
                getFrame(1).setPalette("c2", colors[1]);
                getFrame(1).draw(g, headX - gX, headY - gY, getFrame(1).getFrame(8));
            }
        }
        if (isVisible(g, drawnOnce, 6)) {
            if (params[0][6] > 0) {
                // When the left ear ran, this toggle undoes its mirror so the right ear draws
                // unmirrored; otherwise only the palette is set.
                if (earPrepared == 0) {
                    getFrame(6).setPalette("c1", colors[0]);
                    getFrame(6).setPalette("c2", colors[1]);
                } else getFrame(6).toggleMirror(getFrame(6).getFrame(1).offsetX);
                if (params[0][6] > 0)
                    getFrame(6).draw(g, rightEarX - gX, rightEarY - gY, getFrame(6).getFrame(1));
            }
        }
        if (isVisible(g, drawnOnce, 14)) {
            // The left eye is the eye frame mirrored about anchor 1; eyePrepared lets the right
            // eye undo that toggle.
            eyePrepared = 1;
            getFrame(2).toggleMirror(getFrame(2).getFrame(1).offsetX);
            if (params[0][2] > 0) {
                getFrame(2).setPalette("c5", colors[2]);
                getFrame(2).draw(g, leftEyeX - gX, leftEyeY - gY, getFrame(2).getFrame(1));
            }
        }
        if (isVisible(g, drawnOnce, 4)) {
            if (params[0][4] > 0) {
                getFrame(4).setPalette("c1", colors[0]);
                // The nose's second layer uses colors[0] passed through adjustBrightness with 50.
                getFrame(4).setPalette("c2", GameUtils.adjustBrightness(colors[0], 50));
                getFrame(4).draw(g, noseX - gX, noseY - gY, getFrame(4).getFrame(1));
            }
        }
        if (isVisible(g, drawnOnce, 2)) {
            // If the left eye ran, one toggle undoes its mirror. Otherwise the palette is set and
            // the mirror is toggled before the draw and back after it, leaving the mirror as it
            // was on entry.
            if (eyePrepared != 0)
                getFrame(2).toggleMirror(getFrame(2).getFrame(1).offsetX);
            else {
                getFrame(2).toggleMirror(getFrame(2).getFrame(1).offsetX);
                getFrame(2).setPalette("c5", colors[2]);
            }
            if (params[0][2] > 0)
                getFrame(2).draw(g, rightEyeX - gX, rightEyeY - gY, getFrame(2).getFrame(1));
            if (eyePrepared == 0)
                getFrame(2).toggleMirror(getFrame(2).getFrame(1).offsetX);
        }
        if (isVisible(g, drawnOnce, 9)) {
            if (params[0][9] > 0) {
                getFrame(9).setPalette("c4", colors[8]);
                getFrame(9).draw(g, moustacheX - gX, moustacheY - gY, getFrame(9).getFrame(0));
                // The moustache is drawn twice at one position, the second time mirrored about the
                // nose's anchor-0 X, so one frame gives both halves.
                getFrame(9).toggleMirror(getFrame(4).getFrame(0).offsetX);
                getFrame(9).draw(g, moustacheX - gX, moustacheY - gY, getFrame(9).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 5)) {
            if (params[0][5] > 0) getFrame(5).draw(g, mouthX - gX, mouthY - gY, getFrame(5).getFrame(1));
        }
        if (isVisible(g, drawnOnce, 10)) {
            if (params[0][10] > 0) {
                getFrame(10).setPalette("c4", colors[7]);
                getFrame(10).draw(g, beardX - gX, beardY - gY, getFrame(10).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 3)) {
            if (params[0][3] > 0) {
                getFrame(3).setPalette("c4", colors[3]);
                getFrame(3).draw(g, leftBrowX - gX, leftBrowY - gY, getFrame(3).getFrame(0));
                // The second brow is the first mirrored about its own anchor 0 and drawn at the
                // right-brow position.
                getFrame(3).toggleMirror(getFrame(3).getFrame(0).offsetX);
                getFrame(3).draw(g, rightBrowX - gX, rightBrowY - gY, getFrame(3).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 7)) {
            if (params[0][7] > 0) {
                getFrame(7).setPalette("c3", colors[4]);
                getFrame(7).setPalette("c4", colors[5]);
                getFrame(7).draw(g, fringeX - gX, fringeY - gY, getFrame(7).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 11)) {
            if (params[0][11] > 0) {
                getFrame(11).setPalette("c4", colors[6]);
                getFrame(11).draw(g, sideboardX - gX, sideboardY - gY, getFrame(11).getFrame(0));
            }
        }
        if (isVisible(g, drawnOnce, 12)) {
            if (params[0][12] > 0) {
                // The details frame may lack some layers, so each palette is set only when
                // getLayer finds that layer.
                if (getFrame(12).getLayer("c1") != null)
                    getFrame(12).setPalette("c1", colors[0]);
                if (getFrame(12).getLayer("c2") != null)
                    getFrame(12).setPalette("c2", GameUtils.adjustBrightness(colors[0], 50));
                if (getFrame(12).getLayer("cd1") != null)
                    getFrame(12).setPalette("cd1", colors[9]);
                getFrame(12).draw(g, detailsX - gX, detailsY - gY, getFrame(12).getAnchor("lu"));
            }
        }
        // Clears the toggles made above so the next draw starts from unmirrored frames.
        clearMirrors();
    }

    /**
     * Copies the buffer to g at the view's top-left; draw must have filled it through
     * bufferGraphics first.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Copies the shared buffer to any point. It needs a renderer that is built and not released,
     * because buffer is null otherwise.
     */
    public static void paintAt(Graphics g, int x, int y) {
        g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
