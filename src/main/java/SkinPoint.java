// a point of a Skin, at its current (scaled, rotated, mirrored) position
public final class SkinPoint
{
	/**
	 * Each transform of the Skin rewrites these values in place.
	 */
	public int offsetX;
	public int offsetY;
}
