/*
 * Holds one contact's display name and Ring number for picking. Both are fixed when the object is
 * built and are only read afterwards.
 */
package rs.vallerel.orionring2.models;

import rs.vallerel.orionring2.contacts.ContactsUtils;

/**
 * A Ring contact offered for picking: its address-book name and its Ring number.
 */
public class ContactModel {

    private String mName;
    private String mNumber;

    /**
     * The name is looked up once here from the address-book contact id, through
     * ContactsUtils.getDisplayNameById, so it is null when that contact no longer exists.
     */
    public ContactModel(String systemId, String number) {
        this.mName = ContactsUtils.getDisplayNameById(systemId);
        // The number is stored exactly as passed, without normalizing it.
        this.mNumber = number;
    }

    public String getmName() {
        return mName;
    }

    public String getmNumber() {
        return mNumber;
    }
}
