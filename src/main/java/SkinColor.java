// a named colour entry of a Skin
public final class SkinColor
{
	/**
	 * This entry is shared, so setPalette recolours every shape that uses it.
	 */
	public int color;
}
