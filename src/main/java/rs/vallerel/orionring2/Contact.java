package rs.vallerel.orionring2;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One address-book contact: its contact id and display name, and, depending on where it was
 * built, one of its phone numbers or its photo. Fields that were not given stay null.
 */
public class Contact {

    private String id;
    private String name;
    private String number;
    private Uri photoUri;
    private Bitmap photo;

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Contact(String id, String name, String number) {
        this(id, name);
        this.number = number;
    }

    public Contact(String id, String name, Uri photoUri, Bitmap photo) {
        this(id, name);
        this.photoUri = photoUri;
        this.photo = photo;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
