import javax.microedition.midlet.MIDlet;

// the MIDlet: starts the canvas and runs the game on its own thread until Exit

public final class AppLink extends MIDlet implements Runnable
{
	public static AppLink	midlet;

	protected final void startApp()
	{
		// A later startApp, after a pause, only restarts the canvas. The midlet reference and the
		// game thread are set up once.
		if( midlet == null )
		{
			midlet= this;
			MainCanvas.start();
			new Thread(this).start();
		}
		else
			MainCanvas.start();
	}

	public final void run()
	{
		try
		{
			new Game().show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}
}
