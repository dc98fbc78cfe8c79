/*
 * Converts an object to a byte array with Java serialization and back again, closing each stream
 * through try-with-resources.
 */
package fr.raldario.thuitcoursier.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

    public static byte[] serialize(Object object) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (ObjectOutputStream os = new ObjectOutputStream(out)) {
                // The object graph must implement Serializable, or writeObject throws
                // NotSerializableException.
                os.writeObject(object);
            }
            // Read only after the inner stream has closed, so all data buffered by
            // ObjectOutputStream has been flushed into out.
            return out.toByteArray();
        }
    }

    public static Object deserialize(byte[] data)
            throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
            try (ObjectInputStream is = new ObjectInputStream(in)) {
                // Returns the root object as Object, so the caller must cast it to the expected
                // type.
                return is.readObject();
            }
        }
    }

}
