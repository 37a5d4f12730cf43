/*
 * Host stand-in: Robolectric adds an instance field to Android's classes, such as Build, that a
 * device doesn't have, and ACRA 4.9.2's BUILD collector fails on it. This reads Build's static
 * fields the way ACRA does, leaving that field out.
 */
package host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.acra.collector.ReflectionCollector")
public class ShadowReflectionCollector {
    @Implementation
    protected static void collectConstants(Class<?> someClass, JSONObject container) throws JSONException {
        for (Field field : someClass.getFields()) {
            try {
                Object value = Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
                if (value != null) {
                    container.put(field.getName(), field.getType().isArray() ? new JSONArray(Arrays.asList((Object[]) value)) : value);
                }
            } catch (IllegalAccessException ignored) {
                // as ACRA: a field that can't be read is left out
            }
        }
    }
}
