/*
 * Callback handed to CompatibilityScaleGestureDetector.setOnScaleListener; onScale receives that
 * detector.
 */
package rs.vallerel.orionring2.compatibility;

public interface CompatibilityScaleGestureListener {

	public boolean onScale(CompatibilityScaleGestureDetector detector);

}
