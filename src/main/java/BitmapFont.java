/*
 * Draws text from a single sprite-sheet image using per-character metrics that load reads and that
 * every drawing method needs. A character code minus charBase indexes five parallel arrays holding
 * the glyph's place in the sheet, its cell size and a vertical clip offset; drawing clips to the
 * cell and draws the whole sheet shifted so only that glyph shows. In text, '|' joins the next two
 * characters into one stacked glyph. Loop counters and scratch values are instance fields shared
 * by all methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public BitmapFont()
	{
	}

	/**
	 * The resource is big-endian shorts: six header values, the third being the glyph count, then
	 * five per glyph in array order. A failure is swallowed after closing the stream, leaving the
	 * arrays null or partly filled.
	 */
	public final void load(Image i, String fileName)
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream(fileName)); 
  		image = i;

	    // Basic required data
			height = dis.readShort();
			charBase = dis.readShort();
			short count = dis.readShort();
	
			// Spacing data for combined characters
			apostropheSpacing = dis.readShort();
			quoteSpacing = dis.readShort();
			descenderOffset = dis.readShort();
	
	    // Save the char stats
	    offsetX = new short[count];
	    offsetY = new short[count];
	    widths = new short[count];
	    heights = new short[count];
	    clipY = new short[count];
	    for (index = 0; index < count; index ++) {
	      offsetX[index] = dis.readShort();
	      offsetY[index] = dis.readShort();
	      widths[index] = dis.readShort();
	      heights[index] = dis.readShort();
	      clipY[index] = dis.readShort(); 
	    }
	    dis.close();
    } catch(Exception err) {
      try { dis.close(); } catch(Exception err2) {}
    }
	}

	public final void drawGlyph(int letter, int x, int y, Graphics g)
	{
		// With charBase 32, code 65 reads slot 33; codes below charBase or at charBase plus the
		// count and above throw ArrayIndexOutOfBoundsException.
		letter -= charBase;
		// Clips to the glyph cell and draws the whole sheet shifted so the glyph lands at x, y.
		g.setClip(x, y + clipY[letter], widths[letter], heights[letter]); 
		g.drawImage(image, x - offsetX[letter], y - offsetY[letter], Graphics.TOP | Graphics.LEFT); 
    g.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
	}

	public final void drawText(String s, int offset, int x, int y, Graphics g)
	{
		len = s.length();
		for( index = 0; index < len; index ++ )
		{
			glyph = s.charAt( index );

			if( glyph == '|' )
			{
				// '|' combines the next two characters into one glyph
				glyph = s.charAt( index + 1 ) - charBase;
				secondChar = s.charAt( index + 2 ) - charBase;
				
				int firstX = x;
				dist = widths[glyph];
				int shiftY = 0;
				// Half the width difference centres the narrower glyph over the wider: widths 6
				// and 10 give -2, so the first shifts right 2, the second starts at x, and x
				// advances 10.
				xSafe = ((dist - widths[secondChar]) >> 1);
				if( xSafe < 0 )
				{
					firstX += Math.abs( xSafe );
					dist = widths[secondChar];
				}
				
        g.setClip(firstX, y + clipY[glyph], widths[glyph], heights[glyph]); 
				g.drawImage(image, firstX - offsetX[glyph], y - offsetY[glyph], Graphics.TOP | Graphics.LEFT);
				
				int secondX = firstX + xSafe;

				if( glyph != 105 - charBase )
				{
					if( secondChar == 39 - charBase )
						secondX = secondX + apostropheSpacing;

					if( secondChar == 96 - charBase )
						secondX = secondX + quoteSpacing;
				}

				if( secondChar == 46 - charBase )
					shiftY = -descenderOffset;
				
        g.setClip(secondX, y + clipY[secondChar] + shiftY, widths[secondChar], heights[secondChar]); 
				g.drawImage(image, secondX - offsetX[secondChar], y + shiftY - offsetY[secondChar], Graphics.TOP | Graphics.LEFT);

				x += dist + offset;

				// With the loop's own increment this passes the '|' and both joined characters; a
				// '|' needs two characters after it or charAt throws.
				index += 2;
			}
			else
			{
				glyph -= charBase;
        g.setClip(x, y + clipY[glyph], widths[glyph], heights[glyph]); 
				g.drawImage(image, x - offsetX[glyph], y - offsetY[glyph], Graphics.TOP | Graphics.LEFT);
				
				x += ( widths[glyph] + offset );
			}
		}
    g.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
	}

	/**
	 * Counts a joined pair at its wider width as drawText does, then drops the trailing offset:
	 * widths 5 and 7 with offset -1 give 11. An empty string returns -offset.
	 */
	public final int measureText(String s, int offset)
	{
		xSafe = 0;
		
		len = s.length();
		for( index = 0; index < len; index ++ )
		{
			glyph = s.charAt( index ) - charBase;

			if( glyph == ( 124 - charBase ) )
			{
				glyph = s.charAt( index + 1 ) - charBase;
				secondChar = s.charAt( index + 2 ) - charBase;
				
				if( widths[secondChar] > widths[glyph] )
					glyph = secondChar;

				index += 2;
			}

			xSafe += ( widths[glyph] + offset );
		}
		return xSafe - offset;
	}

	public final int centerOffset(String s, int width, int offset)
	{
		return ((width - measureText( s, offset ))>>1);
	}

	public final void drawCentered(String s, int offset, int y, Graphics g)
	{
		drawText(s, offset, centerOffset(s, TheMIDlet.SCREENWIDTH, -1), y, g);
	}

	public final void drawNumber(int num, int digits, int offset, int x, int y, Graphics g)
	{
		xSafe = 1;
		for( index = 1; index < digits; index ++ )
			xSafe *= 10;

		for(len = digits; len > 0; len --)
		{
			// For digits 4 and num 42, xSafe starts at 1000 and the quotients 0, 0, 4, 2 draw
			// 0042; num must be non-negative and below 10 to the power digits.
			glyph = ( 48 + ( num / xSafe ) ) - charBase;
			g.setClip( x, y + clipY[glyph], widths[glyph], heights[glyph] ); 
			g.drawImage( image, x - offsetX[glyph], y - offsetY[glyph], Graphics.TOP | Graphics.LEFT );

			x = x + ( widths[glyph] + offset );
			num = num % xSafe;

			xSafe = xSafe / 10;
		}
    g.setClip(0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT);
	}

  // Colors
	public static final int FONT_BACKGROUND = 0x218C;

	// Members
	public Image image;
	public short charBase;

	// Loops
	private short index;

	private int secondChar, len, xSafe;
	private int glyph, dist;

	public short height;
	public short[] offsetX, offsetY;
	public short[] clipY;
	public short[] widths, heights;

	public static final short TEXT_SPACING = -1;

	// Spacing for combined characters
	public short apostropheSpacing, quoteSpacing;
	public short descenderOffset;
}
