/*
 * Stores one cell of a PagedGrid: its position, size, fill colour, and a Skin icon, ImageLoader
 * frame or Image. drawWithLayout draws by the grid's kind, shifted by offset along the grid's
 * direction: an Image for KIND_INDEXED, fill plus centred icon for KIND_ARRAY, and fill plus
 * loader frame for KIND_PLAIN. drawLabel draws the fill and icon at a given spot without using the
 * grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
	public Skin	icon;
	public ImageLoader	imageLoader;
	public Image		image;
	public Graphics		graphics;
	
	public int	bufferIndex;

	public int	imageFrameIndex;
	
	public int	x;
	public int	y;
	public int	width;
	public int	height;
	public int	halfWidth;
	public int	halfHeight;
	
	private int	imageMode;
	// fill
	private int	fillColor;
	/**
	 * Added to x for horizontal grids and to y for vertical ones.
	 */
	public int	offset;
	
	private PagedGrid grid;
	
	public Widget(int x, int y, int width, int height, PagedGrid p_grid) 
	{
		init(x,y,width,height,p_grid);
	}
	
	public Widget(int x, int y, int width, int height, Skin icon, PagedGrid p_grid) 
	{
		this(x,y,width,height,p_grid);
		this.icon = icon;
	}
	
	public Widget(int x, int y, int width, int height, ImageLoader imp, int imageIndex, PagedGrid p_grid) 
	{
		this(x,y,width,height,p_grid);
		this.imageLoader = imp;
		this.imageFrameIndex = imageIndex;
	}
	
	private void init(int x, int y, int width, int height, PagedGrid p_grid)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.halfWidth = width / 2;
		this.halfHeight = height / 2;
		this.grid = p_grid;
		offset = 0;
	}
	
	public final void setColor(int index, int color)
	{
		fillColor = color;
	}

	public final void drawLabel(Graphics g, int left, int top)
	{
		int width = this.width;
		int height = this.height;
		
		g.setColor(fillColor);
		g.fillRect(left, top, width, height);
		// Removes the icon's "lu" anchor offset, then adds half the spare space: cell width 40 and
		// icon 20 add 10.
		icon.draw( g,
			(left - icon.getAnchor("lu").offsetX) +
			((this.width - GameUtils.computeWidth(icon)) / 2), 
			(top - icon.getAnchor("lu").offsetY) +  
			((this.height - GameUtils.computeHeight(icon)) / 2));
	}
	
	public final void drawWithLayout(Graphics g, int xClip, int yClip)
	{
		// Kind 0 draws nothing.
		if( grid.kind != 0 )
		{
			int left= x + xClip;
			int top= y + yClip;
			int width = this.width;
			int height = this.height;
			
			if( grid.direction== PagedGrid.DIR_HORIZONTAL )
			// scroll X
				left += offset;
			if( grid.direction== PagedGrid.DIR_VERTICAL )
			// scroll Y
				top += offset;
	
			// image cell
			if( grid.kind == PagedGrid.KIND_INDEXED )
			{
				g.drawImage(image, left + (width/2), top + (height/2), Graphics.HCENTER|Graphics.VCENTER );
			}
			// label cell
			else if( grid.kind == PagedGrid.KIND_ARRAY )
			{
				g.setColor(fillColor);
				// Filling one pixel short in each direction leaves a one-pixel line between
				// neighbouring cells.
				g.fillRect(left, top, width-1, height-1);
				if( icon != null )
				{
					// Centres the icon on the cell using its "ce" anchor.
					icon.draw(g, 
						(left + width/2) - icon.getAnchor("ce").offsetX, 
						(top + height/2) - icon.getAnchor("ce").offsetY ); 
				}
			
			}
			// image frame cell
			else if( grid.kind == PagedGrid.KIND_PLAIN )
			{
				g.setColor(fillColor);
				g.fillRect(left, top, width-1, height-1);
				
				imageLoader.drawFrame(g, imageFrameIndex, left, top, imageMode, 0);
			}
		}
	}

}
