/*
 * Each advance moves a point by its own sideways speed plus a fall speed given by the caller, and
 * render draws a sprite frame there, using a frame set from outside.
 */
package unnamed;

/**
 * 
 *
 * A spark that drifts sideways while it falls.
 *
 */
 
 public final class Scroller
 {
 	public Scroller( int x, int y, int xSpeed )
 	{
 		this.x = x;
 		this.y = y;
 		this.xSpeed = xSpeed;
 	}
 	
 	public final void advance( int fallSpeed )
 	{
 		x += xSpeed;
 		
 		y += fallSpeed;
 	}
 	
 	public final void render( int sprite )
 	{
 		Display2.drawSpriteOnCanvas( sprite, x, y, frame );
 	}

 	public int y;
 	public int frame;
 	 	
 	private int x;
 	private int xSpeed;
 
 }
