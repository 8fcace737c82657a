import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// image set (*.is, *.si): text, one frame per line "width height RRGGBB"; each frame is a solid block of that colour

public final class ImageLoader
{
	public int		frameCount;
	private Image[]	frames;

	public ImageLoader(String name) throws Exception
	{
		DataInputStream in= FrameDelay.readFile(name);
		Vector v= new Vector();
		StringBuffer tok= new StringBuffer();
		int c, n= 0, w= 0, h= 0;
		do
		{
			// At end of stream c is -1, which also ends a token, so a last number with no
			// whitespace after it is still used.
			c= in.read();
			// Any byte at or below space ends a token, so extra spaces and blank lines are
			// skipped.
			if( c > ' ' )
				tok.append((char)c);
			else if( tok.length() > 0 )
			{
				// Every third number is the colour and is read in hex. Width and height are
				// decimal.
				int val= Integer.parseInt(tok.toString(), n % 3 == 2 ? 16 : 10);
				tok.setLength(0);
				if( n % 3 == 0 )
					w= val;
				else if( n % 3 == 1 )
					h= val;
				else
				{
					Image img= Image.createImage(w, h);
					Graphics g= img.getGraphics();
					g.setColor(val);
					g.fillRect(0, 0, w, h);
					v.addElement(img);
				}
				n++;
			}
		}
		while( c >= 0 );
		in.close();
		// A trailing width or height with no colour after it makes no frame.
		frames= new Image[frameCount= v.size()];
		v.copyInto(frames);
	}

	public final int frameWidth(int frame)
	{
		return frames[frame].getWidth();
	}

	public final int frameHeight(int frame)
	{
		return frames[frame].getHeight();
	}

	// anchor: low byte is the MIDP anchor, 0 means TOP|LEFT; transform: callers pass 0 (none).
	// drawImage, not drawRegion: MicroEmulator 2.0.4 places drawRegion 1 px off for RIGHT, BOTTOM and CENTER anchors
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
	{
		anchor&= 0xFF;
		g.drawImage(frames[frame], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
