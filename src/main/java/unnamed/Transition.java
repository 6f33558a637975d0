/*
 * Draws one frame of a full-screen 176 by 208 transition per call to drawTransition, returning
 * true on the frame that finishes it. Progress lives in counter for the fills and the iris, and in
 * phase and tileProgress for the tiled wipes, so the same instance is called every frame and
 * configure must run before a new transition to restart them and reset the colour. Types 0 to 3
 * drop their buffers through clearBuffers when they finish, while types 4 and 5 keep theirs until
 * configure or clearBuffers runs. Any other type draws nothing and returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition {

    /** Frame counter. */
    private int counter = 0;
    /** Half-width of the soft edge for the iris transition. */
    private int radius = 20;
    /** Transition speed for alpha fade. */
    private int speed = 5;
    /** ARGB fill colour. */
    private int color = 0x88000000; // black, partially transparent
    /** Pixel buffer for solid fills and the iris quadrant. */
    private int[] buffer = null;
    /** Temp buffer for mirrored quadrants. */
    private int[] maskBuffer = null;
    /** Gradient lookup for iris edge softening. */
    private int[] gradient = null;
    /** Cell size for tiled transitions. */
    private int cellSize = 20;
    /** Edge smoothing width in pixels. */
    private int bandWidth = 4;
    /** Growth counter that controls how many tiles are active. */
    private int phase = 0;
    /** Per-cell rendered pixel data. */
    private int[][] tiles;
    /** Per-cell progress counters. */
    private int[] tileProgress;
    /** Number of strips drawn for solid fills. */
    private int stripCount = 20;
    private int index = 0;

    /**
     * Draws one frame of a screen transition effect.
     *
     * @param g      graphics context
     * @param Type   transition type (0=instant, 1=fade-in, 2=fade-out,
     *               3=iris, 4 and 5=tiled circular wipes)
     * @param left   unused
     * @param top    unused
     * @param width  unused
     * @param height unused
     * @return true when the transition is complete, false if still animating
     */
    public final boolean drawTransition(Graphics g, byte Type, int left, int top, int width, int height)
	{
		boolean done = false;
		// Only the low 24 bits of color are kept; each effect supplies its own alpha.
		int rgb = color & 0xFFFFFF;

		if (Type == 0 || Type == 1 || Type == 2)
		{// instant fill, fade-in, fade-out
			int fill = 0;

			if (Type == 0)
			{
				fill = color;
				done = true;
			}
			else if (Type == 1)
			{
				// Fade-in alpha falls by speed per call: counter 0 gives 255 and counter 51 gives
				// 0; at counter 52 it would go negative, so counter steps back to 51 and the last
				// of the 53 frames is fully transparent.
				if ((255 - counter * speed) < 0)
				{
					counter--;
					done = true;
				}
				fill = rgb | ((255 - counter * speed) << 24);
			}
			else if (Type == 2)
			{
				// Fade-out mirrors this, rising 0, 5, up to 255, so the final frame is opaque.
				if ((counter) * speed > 255)
				{
					counter--;
					done = true;
				}
				fill = rgb | (counter * speed << 24);
			}

			int rows = stripCount;
			// The screen is covered by stripCount strips of 208/20+1 = 11 rows, which span 220
			// rows, more than the 208 needed, and the one buffer is reused for every strip.
			int total = 176 * (208 / rows + 1);
			if (buffer == null || buffer.length != total)
			{
				buffer = new int[total];
			}

			// Every pixel of the buffer holds the same colour, so its first pixel tells whether a
			// refill is needed.
			if (buffer[0] != fill)
			{
				for (int i = 0; i < buffer.length; i++)
					buffer[i] = fill;
			}

			for (int r = 0; r < rows; r++)
			{
				g.drawRGB(buffer, 0, 176, 0, 0 + r * (208 / rows + 1), 176, 208 / rows + 1, true);
			}

			if (done)
			{
				clearBuffers();
				return true;
			}
			counter++;
		}
		else if (Type == 3)
		{// circular / iris
			boolean finished = false;
			int distance = 0;
			int half = radius;
			// With radius 20 this is 255/20/2 = 6, so alpha across the band runs 127 plus or minus
			// 6 per step, from 7 to 247.
			int alphaStep = 255 / half / 2;

			if (gradient == null)
			{
				gradient = new int[146];
			}

			// distance starts at 166 and drops by 6 per frame because counter grows by 3; at
			// counter 93 it reaches -20, so the frame is marked finished and counter backs off to
			// 92, giving a last distance of -18.
			if ((distance = radius + gradient.length - (counter << 1)) <= -radius)
			{
				finished = true;
				counter--;
				distance = radius + gradient.length - (counter << 1);
			}

			// Only the bottom-right quadrant is computed, with the screen centre at its top-left
			// corner; the other three are mirrored from it.
			if (buffer == null || (buffer.length != (88 * 104)))
			{// one screen quadrant
				buffer = new int[(88 * 104)];
			}

			if (maskBuffer == null || (maskBuffer.length != (88 * 104)))
			{
				maskBuffer = new int[(88 * 104)];
			}

			// Entries more than radius above distance are opaque, those more than radius below are
			// clear, and the band between ramps the alpha.
			for (int i = 0; i < gradient.length; i++)
			{
				int value, alpha = 0;
				if ((value = i - distance) > radius)
					alpha = 255;
				else if (value < -radius)
					alpha = 0;
				else
					alpha = (127 + (value * alphaStep));

				gradient[i] = (rgb | (alpha << 24));
			}

			int max = distance + radius;
			int min = distance - radius;
			if (min < 0)
				min = 0;

			// Pixels are compared by squared distance, so the band limits and the gradient index
			// are scaled by 146*146/145, about 147: a pixel at x 30, y 40 has dist 2500 and reads
			// gradient[17], and the farthest pixel, dist 18178, reads entry 123.
			max = max * 146 * 146 / 145;
			min = min * 146 * 146 / 145;

			for (int y = 0; y < 104; y++)
			{
				int dySquared = y * y;
				int offset = y * 88;
				for (int x = 0; x < 88; x++)
				{
					int dist;
					if ((dist = dySquared + x * x) > max)
					{
						buffer[offset + x] = 0xff000000;// outside: opaque
					}
					else if (dist < min)
					{
						buffer[offset + x] = 0;// inside: transparent
					}
					else
					{
						buffer[offset + x] = gradient[dist * 145 / (146 * 146)];
					}
				}
			}

			if (buffer != null)
			{
				// Each mirrored copy is drawn before the next rotateImage call overwrites
				// maskBuffer, so one temporary buffer serves all three: mode 2 mirrors left to
				// right, 3 turns it half round and 1 flips it top to bottom.
				g.drawRGB(buffer, 0, 88, 88, 104, 88, 104, true);// bottom-right
				g.drawRGB(PixelMath.rotateImage(buffer, maskBuffer, 88, 104, (byte)2),
						0, 88, 0, 104, 88, 104, true);// bottom-left
				g.drawRGB(PixelMath.rotateImage(buffer, maskBuffer, 88, 104, (byte)3),
						0, 88, 0, 0, 88, 104, true);// top-left
				g.drawRGB(PixelMath.rotateImage(buffer, maskBuffer, 88, 104, (byte)1),
						0, 88, 88, 0, 88, 104, true);// top-right
			}

			if (finished)
			{
				clearBuffers();
				return true;
			}
			counter += 3;
		}
		else if (Type == 4 || Type == 5)
		{// tiled circular wipes
			int strip = bandWidth;
			// With bandWidth 4 the band spans 9 steps of 28 alpha each, and span 10*200/120 = 16
			// gives 16 band colours, enough for index 14 at a tile corner, where the squared
			// distance is 200.
			int step = 255 / (1 + 2 * strip);
			int halfBlock = cellSize / 2;
			int span = halfBlock * 200 / 120;
			int boundary = span * span;
			// Phase grows by 15 per unfinished frame, so ring t starts once phase reaches 20t:
			// ring 1 on the third frame, ring 3 on the fifth.
			int tileCount = phase / cellSize + 1;
			// The grid is 8 by 10 tiles of 20 pixels, and its centre tile is (4, 5).
			int tilesX = 176 / cellSize;
			int tilesY = 208 / cellSize;
			int centerX = 0;
			int centerY = 0;

			centerX = tilesX / 2;
			centerY = tilesY / 2;
			int[] bandColors = null;

			bandColors = new int[(span)];// radial band lookup

			if (tiles == null)
			{
				// There is one buffer per ring of screen tiles at the same rounded distance from
				// the centre tile; the farthest tile has squared distance 16+25 = 41, and
				// sqrtIndex(41, 0) = 7 rings.
				tiles = new int[PixelMath.sqrtIndex(centerX * centerX + centerY * centerY, 0)][];
			}

			if (tileProgress == null)
			{
				tileProgress = new int[tiles.length];
			}

			if (tileCount > tiles.length)
			{
				tileCount = tiles.length;
			}

			for (int t = 0; t < tileCount; t++)
			{
				if (tiles[t] == null)
				{// init tile
					tiles[t] = new int[cellSize * cellSize];
				}

				// A ring whose progress reached span+strip = 20 is finished, and its buffer keeps
				// its last frame.
				if (tileProgress[t] >= span + strip)
					continue;

				// Pixels beyond the band are clear for type 4 and opaque for type 5, and those
				// inside are the reverse, so type 4 grows an opaque disc and type 5 a clear one.
				int position = tileProgress[t] - strip;
				int lastBand = (span - 1);

				for (int i = 0; i < bandColors.length; i++)
				{
					int value, alpha = 0;
					if ((value = i - position) > strip)
						alpha = Type == 4 ? 0 : 255;
					else if (value < -strip)
						alpha = Type == 4 ? 255 : 0;
					else
					{
						if (Type == 4)
							alpha = (127 - (value * step));
						else if (Type == 5)
							alpha = (127 + (value * step));
					}
					bandColors[i] = (rgb | (alpha << 24));
				}

				int outer = position + strip;
				int inner = position - strip;
				if (inner < 0)
					inner = 0;
				// As in the iris, squared pixel distances are compared with linear limits scaled
				// by boundary/lastBand = 256/15.
				int outerDist = outer * boundary / lastBand;
				int innerDist = inner * boundary / lastBand;

				for (int y = 0; y < cellSize; y++)
				{
					int dySquared = (y - halfBlock) * (y - halfBlock);
					int offset = y * cellSize;
					for (int x = 0; x < cellSize; x++)
					{
						int dist;
						int ofs = -1;
						// Mode 1 gives ceil(sqrt(dist)) - 1 as the band index: dist 0 and 1 both
						// map to 0, and dist 50 maps to 7.
						ofs = PixelMath.sqrtIndex((dist = dySquared + (x - halfBlock) * (x - halfBlock)), 1);
						if (dist > outerDist)
						{
							tiles[t][offset + x] = Type == 4 ? 0 : 0xff000000;
						}
						else if (dist < innerDist)
						{
							tiles[t][offset + x] = Type == 4 ? 0xff000000 : 0;
						}
						else
						{
							tiles[t][offset + x] = bandColors[ofs];
						}
					}
				}
				tileProgress[t]++;
			}

			done = true;
			g.setColor(rgb);
			// done stays true only if no started ring is still animating; unstarted rings are
			// filled with the colour for type 5, and finished ones for type 4, so type 4 covers
			// the screen and type 5 uncovers it.
			for (int y = 0; y < tilesY; y++)
			{
				int dySquared = (y - centerY) * (y - centerY);
				for (int x = 0; x < tilesX; x++)
				{
					int ofs = -1;
					// Each tile draws its ring's buffer, index ceil(distance)-1 from the centre
					// tile, so the centre tile and its four neighbours share ring 0 and every tile
					// in a ring animates in step.
					ofs = PixelMath.sqrtIndex(dySquared + (x - centerX) * (x - centerX), 1);

					if (tiles[ofs] == null)
					{
						if (Type == 5)
							g.fillRect(x * cellSize, y * cellSize, cellSize, cellSize);
						continue;
					}

					if (tileProgress[ofs] >= span + strip)
					{
						if (Type == 4)
							g.fillRect(x * cellSize, y * cellSize, cellSize, cellSize);
					}
					else
					{
						done = false;
						g.drawRGB(tiles[ofs], 0, cellSize, x * cellSize, y * cellSize, cellSize, cellSize, true);
					}
				}
			}

			if (done)
			{
				if (Type == 4)
					g.fillRect(0, 0, 176, 208);
				return true;
			}
			else
			{
				phase += 15;
			}
		}
		return false;
	}

    /**
     * color becomes 0, so later fills use black, and type 0 draws a fully transparent fill; phase
     * is reset only for types 4 and 5, the only types that read it.
     */
    public final void configure(int key, int transition) {
        counter = 0;
        radius = 20;
        speed = 5;
        color = 0;
        if (transition == 4) {
            phase = 0;
        } else if (transition == 5) {
            phase = 0;
        }
        clearBuffers();
    }

    /**
     * Nulling the buffers makes the next frame reallocate them at the sizes it expects.
     */
    public final void clearBuffers() {
        buffer = null;
        maskBuffer = null;
        gradient = null;
        tiles = null;
        tileProgress = null;
    }
}
