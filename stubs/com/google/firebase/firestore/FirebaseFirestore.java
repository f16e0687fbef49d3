// Stand-in for Cloud Firestore's FirebaseFirestore: documents are kept in memory, where tests read them back.
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static Exception writeError;

    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The documents added to a collection, in the order they were added, each a copy of the map given. */
    public static List<Map<String, Object>> getDocuments(String collection) {
        synchronized (INSTANCE) {
            LinkedHashMap<String, Map<String, Object>> documents = INSTANCE.collections.get(collection);
            return documents == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(documents.values());
        }
    }

    /** Makes later writes fail with this exception (null to succeed again). */
    public static synchronized void setWriteError(Exception error) {
        writeError = error;
    }

    static synchronized Exception writeError() {
        return writeError;
    }

    synchronized String store(String collection, Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        LinkedHashMap<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collection, documents);
        }
        documents.put(id.toString(), new LinkedHashMap<>(data));
        return id.toString();
    }
}
