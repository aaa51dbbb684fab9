import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;

/**
 * Drawing helpers for rectangles, lines, images and text, with character run drawing and line
 * wrapping.
 */
class TextRenderer
{

	private static final Image[] images = new Image[3];

	private static final int[][] digitCache      = new int[3][10];
	private static final int[][] digitOffsets    = new int[3][10];
	private static final int[] fontColors        =       //Palette colors selected by font index (0xRRGGBB format).
		{
			0xFFFFFF, //white
			0x00FF00, //green
			0x00FF00 //green
		};
	/**
	 * Shares its indices with fontColors. The fonts are read from App when this class initializes.
	 */
	private static final Font[] fonts            =   //Cached text fonts selected by font index.
		{
			App.titleFont,
			App.softKeyFont,
			App.titleFont
		};
	private static char[]    digitChars  =   //Digit characters.
		{
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
		};
	private static final char[][] stringBuffers = new char[16][];
	private static final Image[] imageSlots     = new Image[16];
	private static final int[] slotValues       = new int[16];
	static final char[]      charBuffer  = new char[64];    //Scratch char buffer drawn by drawCharRun.

	//------------------------------------------------------------------------------

	private static int identity( int i )
	{
		return i;
	}

	/**
	 * Camera hook; does nothing.
	 */

	static void setCamera( Camera camera )
	{
	}


	/**
	 * Draws the outline of a rectangle using the current graphics color.
	 */
	static void drawOutlineRect( Graphics g, int x, int y, int w, int h )
	{
		g.drawRect( x, y, w, h );
	}


	/**
	 * Fills a rectangle using the current graphics color.
	 */
	static void fillRectangle( Graphics g, int x, int y, int w, int h )
	{
		g.fillRect( x, y, w, h );
	}


	static void drawLine( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.drawLine( x1, y1, x2, y2 );
	}

	static void drawImage( Graphics g, Image image, int x, int y, int anchor )
	{
		g.drawImage( image, x, y, anchor );
	}

	/**
	 * Draws the first length chars of charBuffer, so length must not exceed 64. A fontIndex of -1
	 * keeps the current color and font. Returns the drawn width in pixels, or 0 when length is not
	 * positive.
	 */
	static int drawCharRun( Graphics g, int length, int x, int y, int align, int fontIndex )
	{
		if( length > 0 )
		{
			if( fontIndex != -1 )
			{
				g.setColor( fontColors[fontIndex] );
				g.setFont( fonts[fontIndex] );
			}
			g.drawChars( charBuffer, 0, length, x, y, identity( align ) );
			return g.getFont().charsWidth( charBuffer, 0, length );
		}
		return 0;
	}


	static void drawText( Graphics g, String text, int x, int y, int align )
	{
		g.drawString( text, x, y, identity( align ) );
	}

	/**
	 * Empty text gives an empty array. CR, LF, CRLF and LFCR each end one line, while CRCR or LFLF
	 * count as two breaks.
	 */
	static String[] wrapText( String text, Font font, int maxWidth )
	{
		Vector vec = new Vector();
		int length = text.length();
		int pos = 0;
		for( int start = 0; start != length; start = pos )
		{
			boolean terminatedBySpace = false;
			boolean encounteredNonSpace = false;
			boolean isFallBack = false;
			int wordStart = start;
			int end = start;
			for( ; pos != length; pos++ )
			{
				char c = text.charAt( pos );
				if( c == 13 || c == 10 )
				{
					if( !terminatedBySpace )
						end = pos;
					// A line break ends the line as a space does, so it is not taken as text below.
					terminatedBySpace = true;
					if( ++pos < length )
					{
						char nextChar = text.charAt( pos );
						if( nextChar == 13 || nextChar == 10 )
						{
							if( nextChar != c )
							{
								pos++;
							}
						}
					}
					break;
				}
				// Every char at or below 32 counts as a space.
				if( ( c & 0xFFFF ) <= 32 )
				{
					if( encounteredNonSpace )
						isFallBack = true;
					if( !terminatedBySpace || !isFallBack )
						end = pos;
					terminatedBySpace = true;
				}
				else
				{
					if( terminatedBySpace )
						wordStart = pos;
					if( !isFallBack )
						end = pos;
					// Width is measured from the line start through this char. On overflow, if a
					// full word has already fit, the line ends at the space after that word and
					// the next line starts at the current word. Otherwise the line is cut before
					// this char.
					if( font.substringWidth( text, start, ( pos - start ) + 1 ) > maxWidth )
					{
						if( isFallBack )
						{
							pos = wordStart;
						}
						break;
					}
					terminatedBySpace = false;
					encounteredNonSpace = true;
				}
			}
			// The last line takes the rest unless it ends in spaces.
			if( pos == length && !terminatedBySpace )
				end = pos;
			vec.addElement( text.substring( start, end ) );
		}
		String[] lines = new String[vec.size()];
		vec.copyInto( lines );
		return lines;
	}
}
