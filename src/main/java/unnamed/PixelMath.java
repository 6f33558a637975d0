package unnamed;

/**
 * Integer pixel helpers for image flips and square roots.
 */
public final class PixelMath {

	/** Spacing between sqrt lookup samples. */
	private static int step = 5;
	/** Upper bound for sqrt lookup table. */
	private static int limit = 300;
	/** Lookup table of squares for sqrtIndex. */
	private static int[] squareTable = null;

	static {
		// Local order table; not referenced.
		byte[] order = new byte[] { 0, 5, 3, 6, 2, 7, 1, 4 };
	}

	/**
	 * Copies a rectangular ARGB pixel array into dst with a flip or rotation.
	 * Mode 1 flips vertically, 2 flips horizontally, 3 rotates by 180°,
	 * 5 rotates 90° clockwise and 6 rotates 90° counter-clockwise;
	 * other modes leave dst unchanged.
	 *
	 * @param src    source pixel data
	 * @param dst    pre-allocated destination array
	 * @param width  source width
	 * @param height source height
	 * @param mode   transform mode
	 * @return dst array
	 */
	public static int[] rotateImage(int[] src, int[] dst, int width, int height, byte mode) {
	// Rotations index dst as height-wide rows, so dst must hold at least width*height entries.
	if (mode == 5)
	{
		for (int y = 0; y < height; y++)
		{
			int srcRow = y * width;
			int dstY = -1 - y;

			for (int x = 0, k = 1; x < width; x++, k++)
			{
				dst[k * height + dstY] = src[srcRow + x];
			}
		}
	}
	else if (mode == 3)
	{
		// Rotation by 180 degrees: source index n goes to width*height-1-n.
		int lastIdx = width * height - 1;

		for (int y = 0; y < height; y++)
		{
			int srcRow = y * width;
			int dstRow = lastIdx - y * width;
			for (int x = 0; x < width; x++)
			{
				dst[dstRow - x] = src[srcRow + x];
			}
		}
	}
	else if (mode == 6)
	{
		int lastCol = width - 1;

		for (int y = 0; y < height; y++)
		{
			int dstIdx = lastCol * height + y;
			int srcRow = y * width;
			for (int x = 0; x < width; x++)
			{
				dst[dstIdx - x * height] = src[srcRow + x];
			}
		}
	}
	else if (mode == 0 || mode == 7)
	{
		// dst is returned unchanged
	}
	else if (mode == 1)
	{
		int lastRow = height - 1;

		for (int y = 0; y < height; y++)
		{
			int srcRow = y * width;
			int dstRow = (lastRow - y) * width;

			for (int i = 0; i < width; i++)
			{
				dst[dstRow + i] = src[srcRow + i];
			}
		}
	}
	else if (mode == 2)
	{
		int lastCol = width - 1;

		// srcRow is reassigned from y on every row, so the increment in the loop header has no
		// effect.
		for (int y = 0, srcRow = 0; y < height; y++, srcRow++)
		{
			int dstIdx = lastCol + (srcRow = y * width);

			for (int x = 0; x < width; x++)
			{
				dst[dstIdx - x] = src[srcRow + x];
			}
		}
	}
	return dst;
}

	/**
	 * Integer square root found with a table of squares and a range search.
	 * Builds the lookup table on first call.
	 *
	 * @param val    input value
	 * @param mode 0 = smallest j with j*j >= val, 1 = that value minus one
	 * @return the root, or -1 for negative or out-of-range input
	 */
	public static int sqrtIndex(int val, int mode) {
		int i = 0;

		// Initialise lookup table on first call.
		if (squareTable == null)
		{
			// Squares of every 5th number up to 300: 61 entries, entry i holding (5i)^2.
			squareTable = new int[(limit / step) + 1];

			for (i = squareTable.length - 1; i >= 0; i--)
			{
				squareTable[i] = i * i * step * step;
			}
		}

		if (val < 0)
			return -1;

		// Nested bounds pick a block of five table entries, so at most about nine comparisons find
		// the first entry at or above val.
		if (val <= squareTable[30])
		{
			if (val <= squareTable[15])
			{
				if (val <= squareTable[5])
				{
					for (i = 1; i <= 5; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else if (val <= squareTable[10])
				{
					for (i = 6; i <= 10; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else
				{
					for (i = 11; i <= 15; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
			}
			else
			{
				if (val <= squareTable[20])
				{
					for (i = 16; i <= 20; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else if (val <= squareTable[25])
				{
					for (i = 21; i <= 25; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else
				{
					for (i = 26; i <= 30; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
			}
		}
		else
		{
			if (val <= squareTable[45])
			{
				if (val <= squareTable[35])
				{
					for (i = 31; i <= 35; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else if (val <= squareTable[40])
				{
					for (i = 36; i <= 40; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
				else
				{
					for (i = 41; i <= 45; i++)
					{
						if (val <= squareTable[i])
							break;
					}
				}
			}
			else if (val <= squareTable[50])
			{
				for (i = 46; i <= 50; i++)
				{
					if (val <= squareTable[i])
						break;
				}
			}
			else if (val <= squareTable[55])
			{
				for (i = 51; i <= 55; i++)
				{
					if (val <= squareTable[i])
						break;
				}
			}
			else
			{
				for (i = 56; i <= 60; i++)
				{
					if (val <= squareTable[i])
						break;
				}
			}
		}

		i *= step;
		for (int j = i - step + 1; j <= i; j++)
		{
			if (j * j >= val)
			{
				if (mode == 0)
					return j;
				else if (mode == 1)
					return j - 1;
			}
		}
		// Reached when val is above 300^2 or mode is neither 0 nor 1.
		return -1;
	}
}
