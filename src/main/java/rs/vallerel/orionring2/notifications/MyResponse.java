/*
 * Carries a single public integer field, success, with no behaviour of its own.
 */
package rs.vallerel.orionring2.notifications;

public class MyResponse {

    public int success;
}
