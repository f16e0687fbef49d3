// Stand-in for Cloud Firestore's CollectionReference: adds documents to the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Stores a copy of the map as a new document with a generated id. */
    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        Exception error = FirebaseFirestore.writeError();
        if (error != null) {
            return Tasks.forException(error);
        }
        String id = firestore.store(path, (Map<String, Object>) data);
        return Tasks.forResult(new DocumentReference(path, id));
    }
}
