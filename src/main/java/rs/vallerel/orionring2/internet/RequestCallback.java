/*
 * Single-method callback that receives an AHttpResponse when a request completes.
 */
package rs.vallerel.orionring2.internet;

public interface RequestCallback {
	public void onReqestComplete(final AHttpResponse response);
}
