/*
 * An immutable wrapper around one messaging token string, set by the constructor and read only
 * through getToken.
 */
package rs.vallerel.orionring2.notifications;

/**
 * A device's Firebase messaging token, written under Tokens/<uid>. Firebase serializes it through
 * getToken, so the stored value is {"token": ...}.
 */
public class Token {

    private String token;

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
