package codec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import schema.Tag;

/**
 * Writes a message in the protocol buffers wire format. Every public getter marked with
 * {@link Tag} is one field, written in tag order: long and int values as varints, strings and
 * nested messages length-delimited, and a List as one field per element. A null, 0 or "" single
 * value is left out.
 */
public final class Encoder {

    private Encoder() {
    }

    public static byte[] encode(Object message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Method> getters = new ArrayList<>();
        for (Method method : message.getClass().getMethods()) {
            if (method.isAnnotationPresent(Tag.class) && method.getParameterTypes().length == 0) {
                getters.add(method);
            }
        }
        Collections.sort(getters, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                return Integer.compare(a.getAnnotation(Tag.class).tag(), b.getAnnotation(Tag.class).tag());
            }
        });
        for (Method getter : getters) {
            int tag = getter.getAnnotation(Tag.class).tag();
            Object value;
            try {
                value = getter.invoke(message);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot read field " + tag + " of " + message.getClass().getName(), e);
            }
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    writeField(out, tag, element, true);
                }
            } else {
                writeField(out, tag, value, false);
            }
        }
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, int tag, Object value, boolean repeated) {
        if (value == null) {
            return;
        }
        if (value instanceof Long || value instanceof Integer) {
            long number = ((Number) value).longValue();
            if (number == 0L && !repeated) {
                return;
            }
            writeVarint(out, (long) tag << 3);
            writeVarint(out, number);
            return;
        }
        byte[] bytes;
        if (value instanceof String) {
            bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (bytes.length == 0 && !repeated) {
                return;
            }
        } else {
            bytes = encode(value);
        }
        writeVarint(out, (long) tag << 3 | 2);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Seven bits a byte, low bits first; the high bit marks that more bytes follow.
        while ((value & ~0x7FL) != 0L) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
