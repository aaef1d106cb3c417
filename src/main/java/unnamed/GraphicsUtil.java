/*
 * Draws raw ARGB pixel arrays at an anchored position, trimmed to the graphics clip, and asks the
 * MIDlet platform to open a URL. drawRgbClipped works in untranslated canvas coordinates and
 * shares the static clipBuffer across calls, so its contents last only for one call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 
 *
 * This class contains general utility functions.
 *
 */
 
 public final class GraphicsUtil
 {

    // clip rectangle stored as left, top, right, bottom
    private static final int clipBuffer[] =
    {
            0,
            0,
            0,
            0
    };
 	
 	static public final boolean launchUrl( MIDlet m, String url )
 		throws Exception
	{
  		return m.platformRequest( url );
 	}
    public static final void drawRgbClipped( Graphics g, int rgbData[], int x, int y, int width, int height, int scanLength, boolean processAlpha, int anchor )
    {
        // Anchor bits shift x and y to the top-left corner; for example, RIGHT with width 20 at
        // x=100 gives x=80.
        if ( ( anchor & Graphics.RIGHT ) != 0 )
            x -= width;
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            y -= height;
        if ( ( anchor & Graphics.HCENTER ) != 0 )
            x -= width >> 1;
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            y -= height >> 1;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        int destX;
        int destY;
        int offset;
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        // Removing the translation puts the clip and the destination in the same absolute space,
        // and the translation is restored at the end.
        g.translate( -translateX, -translateY );
        destX = x + translateX;
        destY = y + translateY;
        ResourceManager.setRect( clipBuffer, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
        ResourceManager.intersectRect( clipBuffer, destX, destY, width, height );
        if ( !ResourceManager.isRectEmpty( clipBuffer ) )
        {
            clipX = clipBuffer[ 0 ];
            clipY = clipBuffer[ 1 ];
            clipWidth = clipBuffer[ 2 ] - clipX;
            clipHeight = clipBuffer[ 3 ] - clipY;
            // Skips the source pixels that were clipped off; a clip 3 right and 2 below the
            // destination with scanLength 10 gives an offset of 3+20=23.
            offset = ( clipX - destX ) + ( ( clipY - destY ) * scanLength );
            try
            {
                // Exceptions are caught here, so the translation below is still restored.
                g.drawRGB( rgbData, offset, scanLength, clipX, clipY, clipWidth, clipHeight, processAlpha );
            }
            catch ( Exception exception )
            {
            }
        }
        g.translate( translateX, translateY );
    }
 }
