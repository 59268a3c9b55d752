// Stand-in for Cloud Storage for Firebase (Google's servers; not served by the registry): the bucket
// is the folder firebase_storage in the app's files dir.
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public final class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        // Needs no FirebaseApp, unlike Firebase.
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(ActivityThread.currentApplication().getFilesDir(), "firebase_storage"));
    }
}
