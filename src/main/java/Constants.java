public final class Constants
{
	/**
	 * Index 0 is the font TextInput applies before measuring and drawing.
	 */
	public static final String[] fontNames= {"font"};
	public static final int[] splashFrames= {0};
	
	public static int	avatarHeight;	// height of the avatar area on this screen
	public static int	avatarScale;	// 16.16 scale of the avatar against the 240x320 screen

}
