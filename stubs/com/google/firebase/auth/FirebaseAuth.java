// Stand-in for Firebase Authentication (not served here): holds the signed-in user.
// Nothing is signed in until signInWithCustomToken(token) is called; with no auth server, the
// token is taken as the uid: the account's key under Users/<uid> and the value stored under
// UidByPhone/<phone number>.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns nothing and signs in at once, while the real call returns a Task that completes
     * after the server checks the token.
     */
    public void signInWithCustomToken(String token) {
        currentUser = new FirebaseUser(token);
    }
}
