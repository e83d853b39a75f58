/*
 * Reads an Integer map serialized into a Bundle and returns it as a read-only copy.
 */
package app.session;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SessionBundleMaps {
  public static Map<Integer, Integer> readIntegerMap(Bundle bundle, String key) {
    Map map = (Map) bundle.getSerializable(key);
    // A missing key gives the shared immutable empty map rather than null.
    if (map == null) {
      return Collections.EMPTY_MAP;
    }

    HashMap<Integer, Integer> resultMap = new HashMap<>();
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      // Null entries, keys or values are skipped; non-Integer keys or values throw
      // ClassCastException at the casts.
      if (entry != null && entry.getKey() != null && entry.getValue() != null) {
        resultMap.put((Integer) entry.getKey(), (Integer) entry.getValue());
      }
    }

    return Collections.unmodifiableMap(resultMap);
  }
}
