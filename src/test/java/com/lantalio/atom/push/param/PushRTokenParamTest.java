/*
 * Round-trips a PushRTokenParam through Java serialization and checks that the set fields come
 * back and that tokenType reads 8, even though the test never set it.
 */
package com.lantalio.atom.push.param;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class PushRTokenParamTest {

    @Test
    public void readsBackWithDefaultTokenType() throws Exception {
        PushRTokenParam param = new PushRTokenParam();
        param.username = "guest";
        param.token = "abc123";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(param);
        }
        PushRTokenParam read = (PushRTokenParam) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("guest", read.username);
        assertEquals("abc123", read.token);
        // The test never assigns 8, so the value is PushRTokenParam's own default, still present
        // after deserialization.
        assertEquals(8, read.tokenType);
    }
}
