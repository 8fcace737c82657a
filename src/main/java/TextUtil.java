/*
 * Loads a UTF-8 text resource into numbered groups of strings and lays out multi-line strings in
 * which '~' separates lines. Measuring, wrapping and drawing all use one current font, chosen from
 * a table by name, and drawing is clipped to a settable rectangle. parseText must run before
 * getText or getStrings, because groups exist only once their header has been read. resetStyle
 * restores the first font and a clip of the canvas size.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// texts of txt.stg by group and id; multi-line text ('~' = line break) measured and drawn with the MIDP font

public final class TextUtil
{
	/**
	 * Three slots, so only headers "[0]" to "[2]" are accepted.
	 */
	private static final String[][]	groups= new String[3][];
	private static final Font[]		fonts= new Font[Constants.fontNames.length];
	private static Font				font;
	// text clip; the large initial size stands for the whole screen
	private static int				boundX, boundY, boundW= 0xFFFF, boundH= 0xFFFF;

	static
	{
		// Every slot gets the same font, so applyFont changes nothing visible yet.
		for(int i= fonts.length; --i >= 0; )
			fonts[i]= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font= fonts[0];
	}

	public static String loadText(String name) throws Exception
	{
		DataInputStream in= FrameDelay.readFile(name);
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		int b;
		while( (b= in.read()) >= 0 )
			out.write(b);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	// "[N]" starts group N, "id=text" sets a text, '#' starts a comment line
	public static void parseText(String text)
	{
		String[] lines= split(text, '\n');
		int group= 0;
		for(int i= 0; i < lines.length; i++)
		{
			String s= lines[i].trim();
			int eq= s.indexOf('=');
			if( s.startsWith("[") )
				groups[group= Integer.parseInt(s.substring(1, s.indexOf(']')))]= new String[0];
			else if( eq > 0 && s.charAt(0) != '#' )
			{
				int id= Integer.parseInt(s.substring(0, eq).trim());
				String[] a= groups[group];
				// Grows the group to id + 1 entries; skipped ids stay null.
				if( id >= a.length )
				{
					groups[group]= new String[id + 1];
					System.arraycopy(a, 0, groups[group], 0, a.length);
				}
				// Only the line as a whole is trimmed, so spaces after '=' are kept.
				groups[group][id]= s.substring(eq + 1);
			}
		}
	}

	public static String getText(int group, int id)
	{
		return groups[group][id];
	}

	public static String getTitle(int id)
	{
		return getText(0, id);
	}

	// a group by the name in its header ("[0]" is named "0")
	public static String[] getStrings(String name)
	{
		try
		{
			// A non-numeric name or a missing group yields null.
			return groups[Integer.parseInt(name)];
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Always returns at least one element; "a~~b" gives "a", "" and "b".
	 */
	public static String[] split(String text, char sep)
	{
		Vector v= new Vector();
		int p= 0, q;
		while( (q= text.indexOf(sep, p)) >= 0 )
		{
			v.addElement(text.substring(p, q));
			p= q + 1;
		}
		v.addElement(text.substring(p));
		String[] a= new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public static String wrapText(String text, int width)
	{
		String[] lines= split(text, '~');
		StringBuffer out= new StringBuffer();
		for(int i= 0; i < lines.length; i++)
		{
			String line= lines[i];
			int p= 0, n= line.length();
			if( i > 0 )
				out.append('~');
			while( font.substringWidth(line, p, n - p) > width )
			{
				// e: end of the longest piece that fits (at least one char), s: last space up to it
				int e= p + 1;
				while( e < n && font.substringWidth(line, p, e + 1 - p) <= width )
					e++;
				// Also checks index e itself, the first character that does not fit; if no space
				// lies after p the line is cut at e. With room for three characters, "ab cd"
				// breaks at the space into "ab" and "cd".
				int s= line.lastIndexOf(' ', e);
				out.append(line.substring(p, s > p ? s : e)).append('~');
				p= s > p ? s + 1 : e;
			}
			out.append(line.substring(p));
		}
		return out.toString();
	}

	public static int lineHeight()
	{
		return font.getHeight();
	}

	public static int textHeight(String text)
	{
		return split(text, '~').length * font.getHeight();
	}

	public static int stringWidth(String text)
	{
		String[] lines= split(text, '~');
		int w= 0;
		for(int i= lines.length; --i >= 0; )
			w= Math.max(w, font.stringWidth(lines[i]));
		return w;
	}

	public static int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public static String truncate(String text, int width)
	{
		// Cuts one character at a time until the widest '~' line fits.
		while( stringWidth(text) > width )
			text= text.substring(0, text.length() - 1);
		return text;
	}

	public static String format(String text)
	{
		return text.replace('~', ' ');
	}

	public static void setBounds(int x, int y, int w, int h)
	{
		boundX= x;
		boundY= y;
		boundW= w;
		boundH= h;
	}

	public static void resetStyle()
	{
		font= fonts[0];
		setBounds(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
	}

	public static void applyFont(String name)
	{
		for(int i= fonts.length; --i >= 0; )
			if( Constants.fontNames[i].equals(name) )
				font= fonts[i];
	}

	public static void drawText(Graphics g, int x, int y, int anchor, String text)
	{
		String[] lines= split(text, '~');
		int h= font.getHeight();
		int cx= g.getClipX(), cy= g.getClipY(), cw= g.getClipWidth(), ch= g.getClipHeight();
		int hAnchor= anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		// Vertical anchors move the whole block, since each line is drawn TOP-anchored.
		if( (anchor & Graphics.BOTTOM) != 0 )
			y-= lines.length * h;
		else if( (anchor & Graphics.VCENTER) != 0 )
			y-= lines.length * h / 2;
		g.clipRect(boundX, boundY, boundW, boundH);
		g.setColor(0);
		g.setFont(font);
		for(int i= 0; i < lines.length; i++)
			g.drawString(lines[i], x, y + i * h, (hAnchor == 0 ? Graphics.LEFT : hAnchor) | Graphics.TOP);
		// Restores the clip saved before clipRect narrowed it.
		g.setClip(cx, cy, cw, ch);
	}
}
