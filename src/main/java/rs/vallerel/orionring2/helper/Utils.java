/*
 * Static helpers with no state of their own: each method works only on its arguments and platform
 * services, so they can be called in any order, and the UI ones need a Context that can show
 * toasts or dialogs.
 */
package rs.vallerel.orionring2.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.RingUtils;

/**
 * Small static helpers shared by the activities, services and the HTTP code
 */
public class Utils {

    /**
     * Builds the value sent to the server as "imei" from API 28 on, where getDeviceId() is no
     * longer available. The server takes it as an IMEI, so the result has the IMEI form: 15
     * digits, the last one a Luhn check digit. The first 14 digits come from the MD5 of the
     * number's digits, so the same number always gives the same id, e.g. "+381 64 1234567" and
     * "381641234567" give the same value. A null number is taken as empty.
     *
     * @param phoneNumber the line-1 number of the device
     * @return a 15-digit id
     */
    public static String generateIMEI(String phoneNumber) {
        // Stripping non-digits is what makes spacing and the plus sign irrelevant; an empty string
        // still hashes to a fixed value.
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
        String body;
        try {
            // The MD5 hex is read as a positive number and reduced mod 10^14, giving 0 to
            // 99999999999999, possibly with fewer than 14 digits.
            body = new BigInteger(RingUtils.md5(digits), 16)
                    .mod(BigInteger.TEN.pow(14)).toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the raw digits are used, and these can be any length, hence the padding
            // and trimming below.
            body = digits;
        }
        // Left-padding with zeros keeps the value, e.g. the 12 digits 381641234567 become
        // 00381641234567.
        while (body.length() < 14) {
            body = "0" + body;
        }
        // Only the fallback can be longer than 14 digits, and the rightmost 14 are kept.
        if (body.length() > 14) {
            body = body.substring(body.length() - 14);
        }

        // Luhn: every second digit, starting with the rightmost one of the body, is doubled.
        int sum = 0;
        // For body 00000000000001 only the last digit is non-zero; at i = 0 it is doubled to 2, so
        // sum ends as 2.
        for (int i = 0; i < 14; i++) {
            int d = body.charAt(13 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        // The outer mod turns a would-be 10 into 0: sum 2 gives check digit 8, so 000000000000018,
        // while sum 40 gives 0.
        return body + ((10 - sum % 10) % 10);
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves a picked image Uri to a file path. A file Uri gives its own path; a content Uri
     * gives the MediaStore DATA column. Returns null when the Uri cannot be resolved to a path.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }
        // File Uris need no query, since their path is already the file path.
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // The query can return null when the provider gives no cursor; no rows or no DATA column
        // also end with null.
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column != -1 && cursor.moveToFirst()) {
                path = cursor.getString(column);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * The bitmap as JPEG at quality 100, Base64 encoded, as the upload scripts take it in their
     * "content" field.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail and gives the largest upload.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // DEFAULT inserts a line break every 76 characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Same check as RingUtils.isNetworkOnline, which uses the application context; the context
     * passed in is not needed and may be null (AHttpRequest made without an Activity).
     */
    public static boolean isOnline(Context context) {
        return RingUtils.isNetworkOnline();
    }

    /**
     * Shows a dialog with a title, a message and an OK button.
     *
     * @param okListener called when OK is pressed; null only dismisses the dialog
     */
    public static void customDialog(Context context, DialogInterface.OnClickListener okListener, String title, String message) {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.button_ok), okListener)
                .show();
    }

    public static void showNoInternetMessage(Context context) {
        Toast.makeText(context, context.getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss", the format message times are stored in.
     */
    public static String getCurrentTimeInFormate() {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(Calendar.getInstance().getTime());
    }
}
