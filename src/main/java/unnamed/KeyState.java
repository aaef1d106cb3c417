/*
 * Holds a table of key bit flags and turns a key bitmask into the label of a digit, star or pound
 * key, falling back to resource text.
 */
package unnamed;

/**
 * 
 *
 * This class holds key state information.
 *
 */
 
 public final class KeyState
 {
 	public static int flags[] =
 	{
 			( 1 << 3 ) | ( 1 << 9 ),
 			( 1 << 1 ) | ( 1 << 11 ),
 			1 << 6,
 			1 << 8,
 			1 | ( 1 << 7 ),
 	};

	/**
	 * Bits are tested from 0x0020 upward, so the lowest set bit wins; for example, 0x0060 gives
	 * "0", and a mask with none of these bits gives text 35.
	 */
	public static String getLabel( int key )
	{
		if ( ( key & 0x0020 ) == 0x0020 ) return "0";
		if ( ( key & 0x0040 ) == 0x0040 ) return "1";
		
		if ( ( key & 0x0080 ) == 0x0080 ) return "2";
		if ( ( key & 0x0100 ) == 0x0100 ) return "3";
		if ( ( key & 0x0200 ) == 0x0200 ) return "4";
		if ( ( key & 0x0400 ) == 0x0400 ) return "5";
		
		if ( ( key & 0x0800 ) == 0x0800 ) return "6";
		if ( ( key & 0x1000 ) == 0x1000 ) return "7";
		if ( ( key & 0x2000 ) == 0x2000 ) return "8";
		if ( ( key & 0x4000 ) == 0x4000 ) return "9";
		if ( ( key & 0x8000 ) == 0x8000 ) return "*";
		if ( ( key & 0x10000 ) == 0x10000 ) return "#";
		return ResourceManager.getText( 35 );
	}

 	public static int enabled = 1;
 }
