// Stand-in for Firebase Auth's FirebaseAuth: anonymous sign-in done on the device, with no network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private static Exception signInError;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Makes later sign-ins fail with this exception (null to succeed again), as when offline. */
    public static synchronized void setSignInError(Exception error) {
        signInError = error;
    }

    public Task<AuthResult> signInAnonymously() {
        synchronized (FirebaseAuth.class) {
            if (signInError != null) {
                return Tasks.forException(signInError);
            }
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
