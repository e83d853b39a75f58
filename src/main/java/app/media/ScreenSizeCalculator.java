package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Computes the smallest screen dimension in dp from the physical screen size
 */
public final class ScreenSizeCalculator {
	/**
	 * Shared instance; context is overwritten on every call.
	 */
	public static ScreenSizeCalculator instance = new ScreenSizeCalculator();
	public Context context;

	public ScreenSizeCalculator() {
	}

	/**
	 * Pixels per inch come from the physical diagonal, and dividing by 160 gives pixels per dp.
	 * For example, 1080x1920 on 5 inches: 2203 px diagonal, 441 px/in, 2.75 px/dp, so about 392
	 * dp.
	 */
	public double getSmallestWidthDp(Context context) {
		// Stored so getScreenSizeInches reads the same display.
		this.context = context;
		Resources r = context.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		// compute the screen size
		double screenSize = getScreenSizeInches();
		// compute the diagonal in pixels
		double diagonalPixels = Math.sqrt(Math.pow(widthPixels, 2) + Math.pow(heightPixels, 2));
		double dp160sPerInch = diagonalPixels / screenSize;
		// compute the small dimension
		double smallDimensionPixels = widthPixels < heightPixels ? widthPixels : heightPixels;
		return smallDimensionPixels / (dp160sPerInch / 160);
	}

	private double getScreenSizeInches() {
		// Diagonal in inches from the pixel counts and densities
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			double x = ((double) dm.widthPixels / dm.xdpi);
			double y = ((double) dm.heightPixels / dm.ydpi);
			double diagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			return diagonalInches;
		}
		return 0;
	}
}
