/*
 * Builds a horizontal tile from one sprite cut into thirds: a left edge, a middle slice repeated a
 * table-driven number of times, and a right edge. setup has to run before paint or placeNear,
 * because it fixes mWidth and x. The tile is either centered or placed at random within the edge
 * margins, and placeNear can move it into a random window beside another tile. A tile whose number
 * is a nonzero multiple of ten also draws a badge, with the digits cut from an image strip.
 * GameController2.playerIndex chooses the sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberedTile
{
	/**
	 * The digit cell size is read once, when the class loads.
	 */
	private static int CHAR_WIDTH = ResourceManager.getPixel( 75, 0, 0 );
	private static int CHAR_HEIGHT = ResourceManager.getPixel( 75, 0, 1 );

	public NumberedTile( int count, int alignment, int num )
	{
		setup( count, alignment, num );
	}
	/**
	* Sets up data values for the NumberedTile component.
	* @param CenterColumnCount the number of middle columns to be drawn
	* @param alignment the alignment of the component
	* @param num the number to be displayed on the tile
	*/
	public final void setup( int CenterColumnCount, int alignment, int num )
	{
		col_count = ( byte )CenterColumnCount;
		img_index = ResourceManager.getPixel( 64, GameController2.playerIndex, 0 );
		
		pos_align = ( byte )alignment;

		// mWidth has to be set before computeX, which reads it.
		mWidth = measureWidth( CenterColumnCount );
		
		number = num;
		
		x = computeX( CenterColumnCount );
	}
	
	public final void placeNear( NumberedTile other, int minspread )
	{
		// Leeway is a share of this tile's own width, set by 100 - minspread.
		int spread_x = GameController2.percentOf( mWidth, 100 - minspread );
		
		int align_x;
		int align_max;
		int dist = Math.abs( mWidth - other.mWidth );
		
		// The window runs from align_x to align_max around the other tile's x, and the width
		// difference widens it so either tile may overhang the other.
		if ( mWidth <= other.mWidth )
		{
			align_x = other.x - spread_x;
			align_max = other.x + dist + spread_x;
		}
		else
		{
			align_x = other.x - dist - spread_x;
			align_max = other.x + spread_x;
		}

		if ( align_x < Terrain.getEdgeMargin() )
			align_x = Terrain.getEdgeMargin();
		
		if ( ( align_max + mWidth ) > ( Display2.getCanvasWidth() - Terrain.getEdgeMargin() ) )
			align_max = Display2.getCanvasWidth() - Terrain.getEdgeMargin() - mWidth;
		
		int range = Math.abs( align_max - align_x );
		
		// A zero range skips the modulo, which would otherwise divide by zero.
		if ( range != 0 )
		{
			x = align_x + ( Rng.nextInt() % range );
		}
		else
		{
			x = align_x;
		}

	}
	
	private static int measureWidth( int nCenterColumns )
	{
		// Each column is a third of the sprite; a 48-pixel sprite with a table value of 2 gives
		// (2+2)*16=64.
		final int columnWidth = ( Display2.getSpriteWidth( ResourceManager.getPixel( 64, GameController2.playerIndex, 0 ) ) / 3 );
		final int centerCount = ResourceManager.getPixel( 72, nCenterColumns );
		return ( 2 + centerCount ) * columnWidth;
	}
	
	private int computeX( int col_cnt )
	{
		int x;
		if ( col_cnt == 3 )
		{
			// Subtraction binds tighter than the shift, so this centers the tile: canvas 240 and
			// width 64 give 88.
			x = Display2.getCanvasWidth() - mWidth >> 1;
		}
		else
		{
			x = ( Rng.nextInt() % ( ( Display2.getCanvasWidth() - ( Terrain.getEdgeMargin() << 1 ) ) - mWidth ) ) + Terrain.getEdgeMargin();
		}
		return x;
	}
	
	
	private void drawBadge( Graphics g, int number, int y )
	{
		final int leftSpriteIndex = ( GameController2.playerIndex == 0 )? 6 : 7;
		final int centerSpriteIndex = leftSpriteIndex;
		final int x_ = x + ( ( mWidth - Display2.getSpriteWidth( centerSpriteIndex ) ) >> 1 );
		final int y_ = y + ( Display2.getSpriteHeight( img_index ) >> 1 );
		Display2.drawSpriteFrame( g, centerSpriteIndex, x_, y_ - 4 + 0 + 0, pos_align );
		final String str = "" + number;
		final int textX = x_ + ( ( Display2.getSpriteWidth( centerSpriteIndex ) - ( str.length() * CHAR_WIDTH ) ) >> 1 );
		final int textY = y_ + ( ( Display2.getSpriteHeight( centerSpriteIndex ) - CHAR_HEIGHT ) >> 1 );
		// Nudges the digits down one pixel for some alignments, and the rule differs by player.
		int y_offset = ( GameController2.playerIndex == 0 )? ( ( pos_align >= 2 )? 1 : 0 ) : ( ( pos_align == 2 )? 1 : 0 );
		
		drawDigits( g, str, textX, textY - 4 + y_offset +0 );
	}
	
	// Draws a slice of the tile sprite, width pixels wide, starting offsetX pixels into the sprite.
	private void drawColumn( Graphics g, int offsetX, int width, int x, int y )
	{
		// clipRect only narrows the clip, so the clip is saved and restored around each slice.
		Display2.pushClip( g );
		g.clipRect( x, y, width, Display2.getSpriteHeight( ResourceManager.getPixel( 64, GameController2.playerIndex, 0 ) ) );
		Display2.drawSpriteFrame( g, img_index, x - offsetX, y, pos_align );
		Display2.popClip( g );
	}
	
	public final void paint( Graphics g, int y )
	{
		final int center_col_count = ResourceManager.getPixel( 72, col_count );
		final int col_width = Display2.getSpriteWidth( ResourceManager.getPixel( 64, GameController2.playerIndex, 0 ) ) / 3;
		int currentX = x;
		int srcX = 0;

		// left edge, center columns, right edge
		drawColumn( g, srcX, col_width, currentX, y );
		currentX += col_width;
		// srcX moves only once, so every center column reuses the middle third and the right edge
		// comes from 2*col_width.
		srcX+=col_width;

		for ( int i = 0; i < center_col_count; i++ )
		{
			drawColumn( g, srcX, col_width, currentX, y );
			currentX += col_width;
		}
		drawColumn( g, srcX + col_width, col_width, currentX, y );

		// A badge is drawn for 30 but not for 0 or 25.
		if ( ( number != 0 ) && ( ( number % 10 ) == 0 ) )
		{
			drawBadge( g, number, y );
		}
	}
	
	
	
	private static void drawDigitCell( Graphics g, int number, int x, int y )
	{
		Display2.pushClip( g );

		g.clipRect( x, y, CHAR_WIDTH, CHAR_HEIGHT + 2 ); 
		// The image holds the digits side by side, so shifting it left by number*CHAR_WIDTH lines
		// the wanted digit up with the cell; with CHAR_WIDTH 6, digit 4 is drawn at x-24.
		g.drawImage( ResourceManager.getImage( IMG_INDEX ), x - ( number * CHAR_WIDTH ), y, Graphics.TOP | Graphics.LEFT ); 

		Display2.popClip( g );
	}
	
	private void drawDigits( Graphics g, String str, int x, int y )
	{
		final int len = str.length();
		for ( int i = 0; i < len; i++ )
		{
			// Subtracting 48 turns the characters '0' to '9' into 0 to 9.
			drawDigitCell( g, str.charAt( i ) - 48, x + ( i * CHAR_WIDTH ), y - 1 );
		}
	}
	
	
	public int x;
	
	private byte col_count;

	public int number;

	private int img_index;
	private byte pos_align;
	
	public int mWidth;
	
	private static int IMG_INDEX = 23;
}
