public final class Constants
{
	public static final String[] fontNames= {"font"};
	public static final int[] fontStyles= {0};
	
	public static int	currentFont;
	public static int	fontFace;

}
