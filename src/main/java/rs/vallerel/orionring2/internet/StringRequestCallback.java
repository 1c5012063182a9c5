/*
 * Single-method callback that receives a request's response as a plain String.
 */
package rs.vallerel.orionring2.internet;

public interface StringRequestCallback {
	public void onReqestComplete(final String response);
}
