/*
 * Callback interface with one method that takes an int value.
 */
package rs.vallerel.orionring2.ui;

public interface ScrollViewListener {
	public void OnScrollToTop(int l);
}
