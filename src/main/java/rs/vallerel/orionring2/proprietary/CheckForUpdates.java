/*
 * Fetches the newest version code from a provisioning server and compares it with the installed
 * package's code, through one lazily created shared instance whose resultVersion field keeps the
 * last server answer for getVersion and setVersion.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import rs.vallerel.orionring2.internet.HttpRequest;

public class CheckForUpdates {
	private static CheckForUpdates instance;
	private int resultVersion;
	
	public final static CheckForUpdates instance()
	{
		if (instance == null)
			instance = new CheckForUpdates();
		return instance;
	}
	
	public void setVersion(int version) {
		resultVersion = version;
	}
	
	public int getVersion() {
		return resultVersion;
	}

	public int checkForUpdate() {
		try {
			PackageManager manager = RingApplication.getAppContext().getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(RingApplication.getAppContext().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
			}
			// Also stores the installed code and name in Ring's static fields; a failed package
			// lookup leaves info null, and the outer catch then yields 0.
			Ring.appVersionCode = "" + info.versionCode;
			Ring.appVersionName = info.versionName;
			int verCode = Integer.parseInt(Ring.appVersionCode);
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			HttpRequest hr = new HttpRequest();
			try {
				String result = hr.postData("https://provisioning.example/rs.vallerel.orionring2/prov/last_version.php", nvps);
				Log.i("NET_API", "https://provisioning.example/rs.vallerel.orionring2/prov/last_version.php GET\n" +  result);
				try {
					// Non-numeric replies become -1; if postData throws, the previous value stays.
					// A server reply of 42 against an installed 40 returns 42, while 40 against 40
					// returns 0.
					resultVersion = Integer.parseInt(result);
				}
				catch (NumberFormatException e) {
			    	resultVersion = -1;
			    }
			}
			catch(Exception e) {	
			}
			
			if (resultVersion > verCode) {
				return resultVersion;
			}
		}
		catch(Exception e) {
		}
		return 0; // no newer version, or the check failed
	}
}
