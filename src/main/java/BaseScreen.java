import javax.microedition.lcdui.Graphics;

/**
 * Base class for game screens and popups.
 *
 * <p>{@link #show()} pushes the screen as the top display layer, runs
 * {@link #onEnter()} and pops the layer again afterwards.</p>
 */

public abstract class BaseScreen
{
    public boolean busy;

    public final void show() throws Exception
    {
        // The layer is popped in finally, so it is removed even when onEnter throws. busy is
        // cleared before every entry.
        MainCanvas.pushLayer(this);
        try {
            busy = false;
            onEnter();
        } catch (Exception e) {
            throw e;
        } finally {
            MainCanvas.popLayer();
        }
    }

    public static void refreshDisplay()
    {
        MainCanvas.repaintNow();
    }

    public abstract void onEnter() throws Exception;

    public abstract void onPaint(Graphics graphics) throws Exception;

    /** Receives a key code from the canvas. */
    public abstract void onKey(int key) throws Exception;

    /** Optional key callback; ignored by default. */
    public void onKeyRepeat(int key) throws Exception {}

}
