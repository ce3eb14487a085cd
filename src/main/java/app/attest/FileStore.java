/*
 * Wraps the app's private file storage for this package. Byte arrays are stored as one
 * Java-serialized object, so files are not raw bytes, and they must be read back with loadBytes.
 */
package app.attest;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class FileStore {
    static boolean fileExists(Context context, String filename) {
        // A null context gives false instead of throwing.
        return context != null && context.getFileStreamPath(filename).exists();
    }

    static boolean deleteFile(Context context, String filename) {
        // Returns false for a null context or when the file could not be deleted.
        return (context != null && context.deleteFile(filename));
    }

    /**
     * Throws if the file is missing or if the stored object is not a byte array.
     */
    static byte[] loadBytes(Context context, String filename) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            Object obj = ois.readObject();
            return (byte[]) obj;
        }
    }

    static void saveBytes(Context context, String filename, byte[] data) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file.
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(data);
        }
    }
}
