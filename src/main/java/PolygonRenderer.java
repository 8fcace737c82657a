/*
 * Fills and strokes polygons on an MIDP Graphics, and draws cubic Bezier outlines by flattening
 * them into polygons. drawBezier samples its curve into the static point buffers and passes a copy
 * to drawPolygon. drawPolygon culls against the MainCanvas clip size, fills by scanning rows or
 * columns, then strokes the edges. Both scans collect edge crossings per line in the static spans
 * and spanCounts tables, which the first constructor sizes once and all instances share, then fill
 * between sorted pairs of crossings.
 */
import javax.microedition.lcdui.Graphics;

public final class PolygonRenderer {

	/**
	 * Most edge crossings one scan line can hold; extra ones end that edge's walk through the
	 * caught exception.
	 */
	private static int spanCapacity = 20;
	private static int gridSize = 15;
	/**
	 * With gridSize this sizes the point buffers at 751 entries: 50 segments of up to 15 samples
	 * plus one end point.
	 */
	private static int maxPoints = 50;

	private static boolean initialized = false;
	private static int[][] spans;
	private static int[] spanCounts;
	private static int[] xPoints;
	private static int[] yPoints;
	private static int pointCount;

	/**
	 * Height of each fill stripe and the gap between scanned lines, so values above 1 trade detail
	 * for fewer rectangles.
	 */
	public static int rowStep = 1;
	/**
	 * Samples per Bezier segment, capped at gridSize; it must be at least 1 since it divides
	 * 65536.
	 */
	public static int segmentCount = 5;

	private Graphics graphics;

	public PolygonRenderer(Graphics graphics) {
		if (!initialized) {
			// Sized by the clip at first construction only; one row per line of the longer side
			// serves either scan direction.
			spans = new int[Math.max(MainCanvas.clipWidth, MainCanvas.clipHeight)][spanCapacity];
			spanCounts = new int[Math.max(MainCanvas.clipWidth, MainCanvas.clipHeight)];
			xPoints = new int[maxPoints * gridSize + 1];
			yPoints = new int[maxPoints * gridSize + 1];
			initialized = true;
		}
		this.graphics = graphics;
	}

	public final void drawPolygon(short[] xPoints, short[] yPoints, boolean closed, int fillColor, int strokeColor) {
		if (xPoints == null || yPoints == null || xPoints.length != yPoints.length) {
			throw new IllegalArgumentException();
		}
		if (fillColor != -1) {
			if (xPoints.length < 3) {
				throw new IllegalArgumentException();
			}
			int length = xPoints.length;
			int minX = xPoints[0];
			int maxX = minX;
			for (int i = length; --i > 0; ) {
				short value = xPoints[i];
				if (value < minX) {
					minX = value;
				} else if (value > maxX) {
					maxX = value;
				}
			}
			int minY = yPoints[0];
			int maxY = minY;
			for (int i = length; --i > 0; ) {
				short value = yPoints[i];
				if (value < minY) {
					minY = value;
				} else if (value > maxY) {
					maxY = value;
				}
			}
			// Skips filling when the box lies wholly off the canvas; the maxima are clamped
			// because they bound which spanCounts lines are read, while negative minima are
			// clamped in the scan methods.
			if (maxX > 0 && minX < MainCanvas.clipWidth && maxY > 0 && minY < MainCanvas.clipHeight) {
				if (maxX > MainCanvas.clipWidth) maxX = MainCanvas.clipWidth;
				if (maxY > MainCanvas.clipHeight) maxY = MainCanvas.clipHeight;
				graphics.setColor(fillColor);
				// Scans along the longer side, so a box 100 wide and 10 tall becomes 10 horizontal
				// runs rather than 100 vertical ones.
				if (maxX - minX > maxY - minY)
					fillSpans(xPoints, yPoints, minY, maxY);
				else
					fillSpansTransposed(xPoints, yPoints, minX, maxX);
			}
		}
		if (strokeColor != -1) {
			graphics.setColor(strokeColor);
			int i = xPoints.length;
			// Joins each point to the one before it, index 0 wrapping to the last point for the
			// closing edge, so open shapes stop at 1; four closed points give edges 3-2, 2-1, 1-0
			// and 0-3.
			for (int first = closed ? 0 : 1; --i >= first; ) {
				graphics.drawLine(xPoints[i], yPoints[i], xPoints[i > 0 ? i - 1 : xPoints.length - 1], yPoints[i > 0 ? i - 1 : xPoints.length - 1]);
			}
		}
	}

	public final void drawBezier(short[] xPoints, short[] yPoints, boolean closed, int fillColor, int strokeColor) {
		subdivideCurve(xPoints, yPoints);
		short[] x = new short[pointCount];
		short[] y = new short[pointCount];
		for (int i = pointCount; --i >= 0; ) {
			x[i] = (short)PolygonRenderer.xPoints[i];
			y[i] = (short)PolygonRenderer.yPoints[i];
		}
		drawPolygon(x, y, closed, fillColor, strokeColor);
	}
	
	/**
	 * Flattens cubic Bezier segments (3n + 1 points, neighbouring segments share
	 * their end points) into the static xPoints / yPoints buffers.
	 */
	private static void subdivideCurve(short[] xPoints, short[] yPoints) {
		if (xPoints == null || yPoints == null || xPoints.length != yPoints.length || xPoints.length < 4 || (xPoints.length - 1) % 3 != 0) {
			throw new IllegalArgumentException();
		}
		pointCount = 0;
		// Each segment adds its start and maxSteps - 1 interior samples; its end is the next
		// segment's start.
		int maxSteps = segmentCount < gridSize ? segmentCount : gridSize;
		int length = xPoints.length;
		for (int i = 0; i < length - 1; ) {
			short xa = xPoints[i], ya = yPoints[i];
			i++;
			short xb = xPoints[i], yb = yPoints[i];
			i++;
			short xc = xPoints[i], yc = yPoints[i];
			i++;
			short xd = xPoints[i], yd = yPoints[i];
			// t runs in 16.16 fixed point, 65536 meaning 1; five steps advance it by 13107.
			int step = 65536 / maxSteps;
			int time = 0;
			PolygonRenderer.xPoints[pointCount] = xa;
			PolygonRenderer.yPoints[pointCount++] = ya;
			for (int j = 1; j < maxSteps; j++) {
				time += step;
				int v1 = 65536 - time;
				// Cubic Bernstein weights scaled by 65536: a product of three 16.16 values has 48
				// fraction bits, and the shift by 32 leaves 16. At time 32768 (two steps) they are
				// 8192, 24576, 24576 and 8192.
				int k1 = (int)((long) v1 * v1 * v1 >> 32);
				int k2 = (int)(((long) time * v1 * v1 * 3) >> 32);
				int k3 = (int)(((long) time * time * v1 * 3) >> 32);
				int k4 = (int)(((long) time * time * time) >> 32);
				// Divides by 65536 rounding to nearest: x controls 0, 0, 100, 100 at that time sum
				// to 3276800, the shift by 15 gives 100 and the last step 50.
				PolygonRenderer.xPoints[pointCount] = (((k1 * xa + k2 * xb + k3 * xc + k4 * xd) >> 15) + 1) >> 1;
				PolygonRenderer.yPoints[pointCount++] = (((k1 * ya + k2 * yb + k3 * yc + k4 * yd) >> 15) + 1) >> 1;
			}
		}

		// The final end point is appended only for an open curve, so a closed one does not repeat
		// its start.
		if (xPoints[0] != xPoints[length - 1] || yPoints[0] != yPoints[length - 1]) {
			PolygonRenderer.xPoints[pointCount] = xPoints[length - 1];
			PolygonRenderer.yPoints[pointCount++] = yPoints[length - 1];
		}
	}

	/**
	 * Even-odd scanline fill of rows minY up to but excluding maxY: each sloped edge adds one x
	 * crossing per row it covers, and the runs between crossings 1-2, 3-4 and so on are painted.
	 */
	private final void fillSpans(short[] xPoints, short[] yPoints, int minY, int maxY) {

		// Notes:
		// -- xPoints.length == yPoints.length
		// -- maxY must not be larger than clipHeight

		if (minY < 0) minY = 0;

		// Initialize spanCounts

		for (int y = minY; y < maxY; y++) spanCounts[y] = 0;

		// Calculate spans

		for (int i = xPoints.length; --i >= 0; ) {

			int j = i > 0 ? i - 1 : xPoints.length - 1;
			short y0 = yPoints[i];
			short y1 = yPoints[j];
			int x0 = xPoints[i];
			int x1 = xPoints[j];

			// Edges entirely at or above row 0 add nothing; one crossing it is cut at y = 0 by
			// interpolation, so (0,-10) to (20,10) starts at (10,0).
			if (y0 > 0 || y1 > 0) {

				// Cut edge along clip area

				if (y0 < 0) {
					x0 += (-y0) * (x1 - x0) / (y1 - y0);
					y0 = 0;
				} else if (y1 < 0) {
					x1 += (-y1) * (x0 - x1) / (y0 - y1);
					y1 = 0;
				}

				if (y0 != y1) {

					// Initialize fixed point variables

					int fixedY;
					int fixedYMax;
					int fixedX;
					int fixedXStep;

					// Walking downward and covering the top row but not the bottom, a vertex the
					// outline passes through is counted once and a peak or valley twice, keeping
					// each row's count even.
					if (y0 < y1) {
						fixedY = y0;
						fixedYMax = y1;
						if (fixedYMax > spans.length) fixedYMax = spans.length; // Avoids index overflow errors
						// From x 0 to 5 over two rows the step is 2.5 in 16.16, and row 1 rounds
						// 2.5 up to 3.
						fixedX = x0 << 16;
						fixedXStep = ((x1 << 16) - fixedX) / (y1 - y0);
					} else {
						fixedY = y1;
						fixedYMax = y0;
						if (fixedYMax > spans.length) fixedYMax = spans.length; // Avoids index overflow errors
						fixedX = x1 << 16;
						fixedXStep = ((x0 << 16) - fixedX) / (y0 - y1);
					}

					try {
						while (fixedY < fixedYMax) {
							spans[fixedY][spanCounts[fixedY]] = ((fixedX >> 15) + 1) >> 1;
							spanCounts[fixedY]++;
							fixedX += fixedXStep;
							fixedY++;
						}
					} catch (Exception e) {
						// Skip the rest of this edge
					}
				}
			}
		}

		// Fill spans

		for (int y = minY; y < maxY; y += rowStep) {
			int count = spanCounts[y];
			// Two crossings need one comparison, four a fixed six-swap sort; any other count is
			// selection sorted in place in the shared row.
			if (count == 2) {
				if (spans[y][0] < spans[y][1])
					graphics.fillRect(spans[y][0], y, spans[y][1] - spans[y][0], rowStep);
				else
					graphics.fillRect(spans[y][1], y, spans[y][0] - spans[y][1], rowStep);
			} else if (count == 4) {
				int span0 = spans[y][0];
				int span1 = spans[y][1];
				int span2 = spans[y][2];
				int span3 = spans[y][3];
				int hold;
								                     
				if (span1 < span0) {hold = span0; span0 = span1; span1 = hold;}
				if (span2 < span0) {hold = span0; span0 = span2; span2 = hold;}
				if (span3 < span0) {hold = span0; span0 = span3; span3 = hold;}             
				if (span2 < span1) {hold = span1; span1 = span2; span2 = hold;}
				if (span3 < span1) {hold = span1; span1 = span3; span3 = hold;}
				if (span3 < span2) {hold = span2; span2 = span3; span3 = hold;}

				graphics.fillRect(span0, y, span1 - span0, rowStep);
				graphics.fillRect(span2, y, span3 - span2, rowStep);
			} else {
				int[] spans = PolygonRenderer.spans[y];
				int lowest, lowestIndex;
				for (int i = 0; i < count - 1; i++) {
					lowest = spans[i];
					lowestIndex = i;
					for (int j = i + 1; j < count; j++) {
						if (spans[j] < lowest) {
							lowest = spans[j];
							lowestIndex = j;
						}
					}
					if (lowestIndex > i) {
						spans[lowestIndex] = spans[i];
						spans[i] = lowest;
					}
				}
				for (int j = 0; j < count; ) {
					// Arguments evaluate left to right: x is spans[j], the width is spans[j+1]
					// minus spans[j], and j moves on by two.
					graphics.fillRect(spans[j++], y, spans[j++] - spans[j - 2], rowStep);
				}
			}
		}
	}

	/**
	 * Mirrors fillSpans with the axes swapped: crossings are y values kept per column, and each
	 * rectangle is rowStep wide.
	 */
	private final void fillSpansTransposed(short[] xPoints, short[] yPoints, int minX, int maxX) {

		// Notes:
		// -- spans run vertically, so the roles of xPoints and yPoints are swapped

		if (minX < 0) minX = 0;

		// Initialize spanCounts

		for (int x = minX; x < maxX; x++) spanCounts[x] = 0;

		// Calculate spans

		for (int i = yPoints.length; --i >= 0; ) {

			int j = i > 0 ? i - 1 : xPoints.length - 1;
			short y0 = xPoints[i];
			short y1 = xPoints[j];
			int x0 = yPoints[i];
			int x1 = yPoints[j];

			if (y0 > 0 || y1 > 0) {

				// Cut edge along clip area

				if (y0 < 0) {
					x0 += (-y0) * (x1 - x0) / (y1 - y0);
					y0 = 0;
				} else if (y1 < 0) {
					x1 += (-y1) * (x0 - x1) / (y0 - y1);
					y1 = 0;
				}

				if (y0 != y1) {

					// Initialize fixed point variables

					int fixedY;
					int fixedYMax;
					int fixedX;
					int fixedXStep;

					if (y0 < y1) {
						fixedY = y0;
						fixedYMax = y1;
						if (fixedYMax > spans.length) fixedYMax = spans.length; // Avoids index overflow errors
						fixedX = x0 << 16;
						fixedXStep = ((x1 << 16) - fixedX) / (y1 - y0);
					} else {
						fixedY = y1;
						fixedYMax = y0;
						if (fixedYMax > spans.length) fixedYMax = spans.length; // Avoids index overflow errors
						fixedX = x1 << 16;
						fixedXStep = ((x0 << 16) - fixedX) / (y0 - y1);
					}

					try {
						while (fixedY < fixedYMax) {
							spans[fixedY][spanCounts[fixedY]] = ((fixedX >> 15) + 1) >> 1;
							spanCounts[fixedY]++;
							fixedX += fixedXStep;
							fixedY++;
						}
					} catch (Exception e) {
						// Skip the rest of this edge
					}
				}
			}
		}

		// Fill spans

		for (int x = minX; x < maxX; x += rowStep) {
			int count = spanCounts[x];			
			if (count == 2) {
				if (spans[x][0] < spans[x][1])
					graphics.fillRect(x, spans[x][0], rowStep, spans[x][1] - spans[x][0]);
				else
					graphics.fillRect(x, spans[x][1], rowStep, spans[x][0] - spans[x][1]);
			} else if (count == 4) {
				int span0 = spans[x][0];
				int span1 = spans[x][1];
				int span2 = spans[x][2];
				int span3 = spans[x][3];
				int hold;
								                     
				if (span1 < span0) {hold = span0; span0 = span1; span1 = hold;}
				if (span2 < span0) {hold = span0; span0 = span2; span2 = hold;}
				if (span3 < span0) {hold = span0; span0 = span3; span3 = hold;}             
				if (span2 < span1) {hold = span1; span1 = span2; span2 = hold;}
				if (span3 < span1) {hold = span1; span1 = span3; span3 = hold;}
				if (span3 < span2) {hold = span2; span2 = span3; span3 = hold;}

				graphics.fillRect(x, span0, rowStep, span1 - span0);
				graphics.fillRect(x, span2, rowStep, span3 - span2);
			} else {
				int[] spans = PolygonRenderer.spans[x];
				int lowest, lowestIndex;
				for (int i = 0; i < count - 1; i++) {
					lowest = spans[i];
					lowestIndex = i;
					for (int j = i + 1; j < count; j++) {
						if (spans[j] < lowest) {
							lowest = spans[j];
							lowestIndex = j;
						}
					}
					if (lowestIndex > i) {
						spans[lowestIndex] = spans[i];
						spans[i] = lowest;
					}
				}
				for (int j = 0; j < count; ) {
					graphics.fillRect(x, spans[j++], rowStep, spans[j++] - spans[j - 2]);
				}
			}
		}
	}

}
