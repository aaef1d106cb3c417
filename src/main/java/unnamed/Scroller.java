package unnamed;

/**
 * 
 *
 * Scroller class that moves individual rows of an element.
 *
 */
 
 public final class Scroller
 {
 	public Scroller( int row_index, int row_y, int row_scrollspeed )
 	{
 		rowIndex = row_index;
 		y = row_y;
 		scrollSpeed = row_scrollspeed;
 	}
 	
 	public final void advance( int baseScroll )
 	{
 		rowIndex += scrollSpeed;
 		
 		y += baseScroll + 0;
 	}
 	
 	public final void render( int height )
 	{
 		Display2.drawSpriteOnCanvas( height, rowIndex, y, maxHeight );
 	}

 	public int y;
 	public int maxHeight;
 	 	
 	private int rowIndex;
 	private int scrollSpeed;
 
 }
