/*
 * Prepares an image file for display in up to three steps. decodeFile reads the file at a reduced
 * sample size, createScaledBitmap draws it into an exactly fitting size, and fixOrientation turns
 * it upright using the file's EXIF tag. Both sizing steps use the same aspect test to pick the
 * side of the source that limits the fit. The methods return a new bitmap, the same one, or null,
 * and they never recycle the bitmap passed in.
 */
package rs.vallerel.orionring2.proprietary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decoding, scaling and rotating of image files.
 */
public class BitmapOperations {

	/**
	 * FIT keeps the whole image inside the requested size, keeping its aspect ratio.
	 */
	public enum ScalingLogic {
		FIT
	}

	/**
	 * Decodes the file at path, subsampled by a whole factor so that the result is still at least
	 * as large as needed to fit dstWidth x dstHeight. For example, a 4000x3000 image decoded for
	 * 1200x900 is sampled by 3 and comes out 1333x1000. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills in only outWidth and outHeight, without allocating pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// BitmapFactory may round a sample size down to a power of two, so the decoded image can
		// be larger than the source size divided by this factor.
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales src to fit inside dstWidth x dstHeight, keeping its aspect ratio, so one side of the
	 * result may be shorter than asked. For example, 1333x1000 scaled for 1200x1200 gives
	 * 1200x900.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
		Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scalingLogic);
		// ARGB_8888 uses four bytes per pixel; the filter flag on the Paint smooths the downscaled
		// result.
		Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaled);
		// The whole source is stretched into dstRect. Because dstRect keeps the source's aspect
		// ratio, nothing is cropped or distorted.
		canvas.drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/**
	 * Rotates bitmap upright according to the EXIF orientation of the file at path. An upright or
	 * untagged image is returned as it is. Returns null if the EXIF data cannot be read.
	 */
	public static Bitmap fixOrientation(Bitmap bitmap, String path) {
		int orientation;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A file with no orientation tag reads as ORIENTATION_NORMAL, which falls to the
			// default branch.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return null;
		}

		int degrees;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			// Mirrored and transposed orientations also land here, and their bitmap is returned
			// unrotated.
			default:
				return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filter flag smooths the rotated pixels. For 90 and 270 degrees, the result's width
		// and height are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The side that limits the fit decides the factor, which is never below 1.
	 */
	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		int sampleSize;
		// A source that is wider than the target shape is limited by its width. For example,
		// 4000x3000 has aspect 1.33, the same as 1200x900, so it is not wider and the height
		// decides: 3000 / 900 = 3. Integer division rounds down, so the limiting side never ends
		// up below the target.
		if (srcAspect > dstAspect) {
			sampleSize = srcWidth / dstWidth;
		} else {
			sampleSize = srcHeight / dstHeight;
		}
		// Guards against 0 when the source is smaller than the target; for example, 800 / 1200 = 0
		// becomes 1.
		return Math.max(sampleSize, 1);
	}

	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		if (srcAspect > dstAspect) {
			// For a wider source, the full target width is used and the height follows from the
			// aspect, truncated. For example, 1333x1000 has aspect 1.333, and 1200 / 1.333 = 900.
			return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
		} else {
			// Otherwise, the full target height is used and the width follows. For example,
			// 1000x2000 for 600x600 gives 600 * 0.5 = 300, so the result is 300x600.
			return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
		}
	}

}
