/*
 * The source is drawn through a clamped BitmapShader onto a fresh bitmap of the same size, filling
 * only a rounded rectangle. key() tells each margin and radius combination apart, so Picasso's
 * cache does not mix differently rounded copies of one image.
 */
package rs.vallerel.orionring2.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that clips the image to a rounded rectangle inset by margin on every
 * side, with corner radii radiusX and radiusY. The area outside is transparent. Radii close to
 * half the width and height give an almost oval picture.
 */
public class RoundedCornerTransformation implements Transformation {

    private final int margin;
    private final int radiusX;
    private final int radiusY;

    public RoundedCornerTransformation(int margin, int radiusX, int radiusY) {
        this.margin = margin;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and recycles the source, as Picasso expects
     * when a different bitmap is returned.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        // A new ARGB_8888 bitmap starts fully transparent, which is what leaves the corners and
        // the margin empty.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader maps each source pixel to the same coordinates in the output, so the picture
        // is only clipped, not shifted or scaled.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(output);
        // For a 100x80 source with margin 5, the filled area runs from (5,5) to (95,75), and
        // everything outside it stays transparent.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin),
                radiusX, radiusY, paint);

        // Recycled only after drawing, because the shader reads the source during drawRoundRect.
        source.recycle();
        return output;
    }

    /**
     * Picasso caches transformed images by this key, so it names every argument.
     */
    @Override
    public String key() {
        return "rounded(margin=" + margin + ", radiusX=" + radiusX + ", radiusY=" + radiusY + ")";
    }
}
