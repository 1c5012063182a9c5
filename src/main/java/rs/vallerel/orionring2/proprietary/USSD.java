/*
 * Sends a code with the current username as a POST to a fixed provisioning URL and returns the
 * server's reply as a string, or "-3" when Ring reports no connectivity or the request throws.
 */
package rs.vallerel.orionring2.proprietary;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import rs.vallerel.orionring2.internet.HttpRequest;

public final class USSD {

	/**
	 * Holds the last reply; send sets it and returns it at once.
	 */
	private static String result;

	public static String send(String code) {
		boolean noConnectivity = false;		
		// Without connectivity "-3" is returned before any request is built.
		if(Ring.connectivity == Ring.NETWORK_NO_CONNECTIVITY)
			noConnectivity = true;
				
		if(noConnectivity)
			return "-3";		
		
		if (Ring.DEBUGGING)
			Ring.debug("RingUSSD", "send", "Počinjem...");

		if (Ring.DEBUGGING)
			Ring.debug("RingUSSD", "send", "code="+code);		
		
		String URL = "https://provisioning.example/prov/ussd_new.php";
		if (Ring.DEBUGGING)
			Ring.debug("RingUSSD", "send", "url="+URL);
		
		if (Ring.DEBUGGING)
			Ring.debug("RingUSSD", "send", "Kreiram listu parametara za POST:");
		// Sent as "from" and read from UserPreferences on each call.
		String username = UserPreferences.getUsername();		
				
		if (Ring.DEBUGGING) {
			Ring.debug("RingUSSD", "send", "from="+username);
			Ring.debug("RingUSSD", "send", "code="+code);
		}
		
		if(noConnectivity)
			return "-3";		
		
		if (Ring.DEBUGGING)
			Ring.debug("RingUSSD", "send", "Šaljem POST zahtev...");
		
		// The POST fields, in order: "from" with the username and "code" as given.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("from", username));
		params.add(new BasicNameValuePair("code", code));
		
		HttpRequest httpRequest = new HttpRequest();		
		try {
			// The request and the reply are logged on every call, not only when Ring.DEBUGGING is
			// set.
			Log.i("DEBUG_API", URL + " POST\n" + params.toString());
			result = httpRequest.postData(URL, params);		
			Log.i("DEBUG_API", URL + " GET\n" + result);
		} catch (Exception e) {
			// a failed request answers as one without a connection, not as an earlier request did
			result = "-3";
		}
		
		return result;
	}
}
