/*
 * Keeps a single full-screen GameCanvas and a stack of BaseScreen layers, all in static fields
 * shared by every caller. start must run before the other static calls, since they use instance
 * and layerRef. paint draws the shared buffer image when enabled, then every busy layer from
 * bottom to top, then an optional message bar. Key presses and releases are turned into internal
 * codes by mapKey and sent only to the top layer, and only while it is busy. When checkResize is
 * on, the size fields are recomputed from the canvas whenever its reported size changes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// full screen canvas that paints a stack of layers and passes keys to the top one

public final class MainCanvas extends GameCanvas
{
	/**
	 * Created once by the first start call and reused on every later call.
	 */
	private	static MainCanvas	instance;
	public static int	displayWidth;
	public static int	displayHeight;
	public static int	clipWidth;
	public static int	clipHeight;
	public static int	centerX;
	public static int	centerY;
	/**
	 * Set once in start, and only for screens at least 176 pixels wide; paint checks the size only
	 * when this is on.
	 */
	private static boolean	checkResize;
	
	/**
	 * Holds at most 10 layers; layerCount is the next free index, and the top layer sits at
	 * layerCount-1.
	 */
	private static BaseScreen[]	layerRef;
	private static int			layerCount;
	private static boolean		layerRepaint;
	
	// double buffer
	private static Image buffer;
	private static int bufferX;
	private static int	bufferY;
	/**
	 * Set by takeBufferOnce and cleared by resetBufferPending in the same paint call.
	 */
	private static boolean	bufferDrawn;
	private static boolean	bufferClear;
	
	private static boolean	offscreen;
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	private static int offscreenWidth;
	private static int offscreenHeight;
	
	private static String	message;


	public static void start()
	{
		if( instance == null )
		{
			// init
			instance= new MainCanvas();
			instance.setFullScreenMode(true);
			// Clip size and centre both come from the canvas; a 240x320 screen gives centerX 120
			// and centerY 160.
			setSize(displayWidth=instance.getWidth(), displayHeight=instance.getHeight());
			checkResize= displayWidth>=176;	
			layerRef= new BaseScreen[10];
			layerCount= 0;
			layerRepaint= true;
			buffer= null;
			bufferX = 0;
			bufferY = 0;
			bufferDrawn = false;
			bufferClear= false;
			
			offscreen= false;
			offscreenImage= null;
			offscreenGraphics= null;
		}
		// Runs on every call, so calling start again brings the existing canvas back to the
		// display.
		Display.getDisplay(AppLink.midlet).setCurrent(instance);
	}
	
	private static void setSize(int width, int height)
	{
		MainCanvas.clipWidth= width;
		MainCanvas.centerX= MainCanvas.clipWidth / 2;
		MainCanvas.clipHeight= height;
		MainCanvas.centerY= MainCanvas.clipHeight / 2;
	}
	
	private static void checkSize()
	{
		// check dimensions of display
		if( MainCanvas.displayWidth != instance.getWidth() || MainCanvas.displayHeight != instance.getHeight() )
		{
			// The buffer is rebuilt at the new clip size so that it matches the screen.
			setSize(displayWidth=instance.getWidth(), displayHeight=instance.getHeight());
			refreshBuffer();
		}
	}

	public static void pushLayer(BaseScreen layer)
	{
		layerRef[layerCount++]= layer;
	}

	public static void popLayer()
	{
		// Clears the slot as well as shrinking the count, so the popped layer is no longer
		// referenced from here.
		layerRef[--layerCount]= null;
	}
	
	/**
  	 * repaint immediately on top of queued requests
	 */
	public static void repaintNow()
	{
		// Paints straight onto the canvas Graphics and flushes, bypassing the repaint queue;
		// because paint is synchronized, this waits for any paint or key handler already running.
		instance.paint(instance.getGraphics());
		instance.flushGraphics();
	}
	
	private static void createBuffer()
	{
		if( buffer == null )
		{
			// Garbage collection and a 250 ms pause come before a clip-sized image is allocated,
			// giving memory freed elsewhere a chance to be reclaimed first.
			System.gc();
			FrameDelay.delay(250);
			
			buffer= Image.createImage(MainCanvas.clipWidth, MainCanvas.clipHeight);
			buffer.getGraphics();
			
			setBufferEnabled(true);
		}
	}
	
	private static void releaseBuffer()
	{
		resetBufferPending();
		buffer= null;
		System.gc();
	}
	
	private static void refreshBuffer()
	{
		if( hasBuffer() )
		{
			releaseBuffer();
			createBuffer();
		}
	}
		
	private static boolean hasBuffer()
	{
		return( buffer != null ? true : false );
	}
	
	/**
	 * paint calls resetBufferPending right after drawing, so the buffer is drawn on every paint
	 * while it exists and bufferClear is set.
	 */
	private static boolean takeBufferOnce()
	{
		if( hasBuffer() )
			if( bufferDrawn == false )
			{
				bufferDrawn= true;
				return true;
			}
		return false;
	}
	
	private static void resetBufferPending()
	{
		bufferDrawn= false;
	}
	
	private static void setBufferEnabled(boolean flag)
	{
		bufferClear= flag;
	}
	
	public static boolean isOffscreen()
	{
		return offscreen;
	}

	// construct
	private MainCanvas()
	{
		super(false);
	}	
	
	/**
	 * Updates only clip and centre; displayWidth and displayHeight keep their old values until
	 * checkSize compares them.
	 */
	public final void sizeChanged(int width, int height)
	{
		setSize(width, height);
	}

	public final void hideNotify()
	{
		layerRepaint= true;
	}
	
	public final void showNotify()
	{
	}
	
	/**
	 * The message exists only during this synchronous repaint; the delay then holds the painted
	 * bar on screen for millis.
	 */
	public static void showMessage(String message, int millis) 
	{
		MainCanvas.message= message;
		repaintNow();
		MainCanvas.message=null;
		FrameDelay.delay(millis);
	}
	
	public synchronized final void paint(Graphics p_g)
	{
		Graphics g= p_g;
		try
		{
			if( checkResize ) 
				checkSize();
			
			// The offscreen Graphics is used only when its size is the display size with width and
			// height swapped.
			if(offscreen && offscreenWidth==displayHeight && offscreenHeight==displayWidth) g= offscreenGraphics;
					
			if( buffer != null && bufferClear )
			{
				if( takeBufferOnce() )
				{
					g.drawImage(buffer, bufferX, bufferY, Graphics.TOP|Graphics.LEFT	);
					bufferX= 0;
					bufferY= 0;
					
					resetBufferPending();
				}
			}

			// Layers pushed later are painted later, so they draw over the ones below them.
			for(int i= 0; i<layerCount; i++)
			{
				if( layerRef[i].busy )
				{
					layerRef[i].onPaint(g);
				}
			}
			
			// The offscreen image is copied to the real Graphics rotated by 90 degrees.
			if(offscreen) 
				p_g.drawRegion(offscreenImage, 0, 0, offscreenImage.getWidth(), offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, 0);	
			
			layerRepaint= false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		
		// This is outside the try, so the 25-pixel bar is still drawn when a layer throws.
		if(message!=null) 
		{
			g.setColor(0x000000);
			g.fillRect(0,0,displayWidth,25);
			g.setColor(0x00ff);
			g.drawString(message, 5, 5, 0|Graphics.TOP|Graphics.LEFT  );
		}
	}

	public synchronized final void keyPressed(int code)
	{
		try
		{
			// Exceptions from a handler are printed and swallowed, so they never reach the
			// platform's event thread.
			if( layerCount > 0 ){
				if(layerRef[layerCount-1].busy)
					layerRef[layerCount-1].onKey( mapKey(code) );
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A key release is delivered to the top layer's onKeyRepeat.
	 */
	public synchronized final void keyReleased(int code)
	{
		try
		{
			if( layerCount > 0 )
			{
				if(layerRef[layerCount-1].busy)
					layerRef[layerCount-1].onKeyRepeat( mapKey(code) );
			}
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	private int mapKey(int keyCode)
	{
		// Negative codes are made positive first, so -10 and 10 both map to 21.
		int code= keyCode < 0 ? -keyCode : keyCode;

		switch( code )
		{
			case	10:
				return 21;
			case	11:
				return 22;
			// number keys, '*', '#' and control codes pass through
			case	20:
			case	35:
			case	42:
			case	48:
			case	49:
			case	50:
			case	51:
			case	52:
			case	53:
			case	54:
			case	55:
			case	56:
			case	57:
			case	98:
			case	99:
				return code;
			case	21:
			case	22:
				return code;
		}

		// game action
		switch( getGameAction(keyCode) )
		{
			// Reached only when the positive code matches none of the cases above; getGameAction
			// gets the raw keyCode.
			case	UP:
				return 12288;
			case	LEFT:
				return 4096;
			case	RIGHT:
				return 8192;
			case	DOWN:
				return 16384;
		}
		
		// soft keys
		if(keyCode == -5)
			return 20;
		else if(keyCode == -6)
			return 21;
		else if(keyCode == -7)
			return 22;
		
		// For example, -5 becomes 5, which no case lists; unless it maps to one of the four
		// directions, it returns 20. Unmatched keys give 0.
		return 0;
	}

	/**
	 * Pointer input is ignored.
	 */
	public final void pointerPressed(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
	}
	
	public final void pointerDragged(int x, int y)
	{
	}
}
