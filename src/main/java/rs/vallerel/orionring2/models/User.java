/*
 * A read-only Firebase record of a user's uid and phone number, with no setters. Both stay null
 * unless Firebase fills them.
 */
package rs.vallerel.orionring2.models;

/**
 * One user under the Firebase "Users" node, read with DataSnapshot.getValue(User.class). Firebase
 * needs the public no-arg constructor. equals is not overridden, so two records are equal only
 * when they are the same object.
 */
public class User {

    private String uid;
    private String phone;

    public User() {
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }
}
