/*
 * Round-trips objects through Java serialization in memory. The object graph must be Serializable,
 * or serialize throws NotSerializableException.
 */
package com.intel.android.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays.
 */
public final class Serializer {
    private Serializer() {
    }

    public static byte[] serialize(Object object) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the stream's buffered block data into the byte array. Reading the bytes
        // before this could give a truncated result.
        out.close();
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            // Runs even when readObject throws.
            in.close();
        }
    }
}
