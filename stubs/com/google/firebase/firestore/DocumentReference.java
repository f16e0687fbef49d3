// Stand-in for Cloud Firestore's DocumentReference: names one stored document.
package com.google.firebase.firestore;

public class DocumentReference {

    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collection + "/" + id;
    }
}
