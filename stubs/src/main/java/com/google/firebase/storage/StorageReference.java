// Stand-in for Cloud Storage for Firebase (Google's servers): a reference is a folder under the
// app's files dir, made when the reference is.
package com.google.firebase.storage;

import java.io.File;

public final class StorageReference {

    StorageReference(File folder) {
        folder.mkdirs();
    }
}
