/*
 * Turns the app's signing certificates into short hashes. getAppSignatures reads the package's
 * signatures from the PackageManager and passes each one, with the package name, to hash, which
 * digests, base64-encodes and truncates it. A failed package lookup or a missing digest is logged
 * and only makes the list shorter; nothing is thrown to the caller.
 */
package rs.vallerel.orionring2.internet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Computes the 11-character hash that the SMS Retriever expects at the end of a verification SMS
 * for this app: SHA-256 over "packageName signature", base64 encoded, first 11 characters.
 */
public class AppSignatureHashHelper {

	private static final String TAG = "AppSignatureHashHelper";
	private static final String HASH_TYPE = "SHA-256";
	/**
	 * A SHA-256 digest is 32 bytes, which base64 without padding turns into 43 characters, so
	 * cutting to 11 never runs past the end of the string.
	 */
	private static final int NUM_BASE64_CHAR = 11;

	private Context context;

	public AppSignatureHashHelper(Context context) {
		this.context = context;
	}

	/**
	 * One hash per signing certificate of this package. Empty if the package info cannot be read.
	 */
	public ArrayList<String> getAppSignatures() {
		ArrayList<String> appSignaturesHashes = new ArrayList<String>();
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			// Every certificate gives its own entry, so a package signed with several certificates
			// returns several hashes, in the order PackageInfo lists them.
			for (Signature signature : packageInfo.signatures) {
				String hash = hash(packageName, signature.toCharsString());
				if (hash != null) {
					appSignaturesHashes.add(hash);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
		}
		return appSignaturesHashes;
	}

	private static String hash(String packageName, String signature) {
		// The single space between the name and the signature's character string is part of the
		// hashed input; changing it changes every hash.
		String appInfo = packageName + " " + signature;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
			byte[] hashSignature = messageDigest.digest(appInfo.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps line breaks out of the string and NO_PADDING drops trailing '='
			// characters.
			String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
			return base64Hash.substring(0, NUM_BASE64_CHAR);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No " + HASH_TYPE + " digest", e);
		}
		return null;
	}

}
