package cc.relive.tracker.android.helpers;

import java.util.Objects;
import java.util.Set;

/**
 * Polyfill helpers for library functions that are not available on all Android versions.
 */
public final class BackportHelpers {

  /**
   * Calculates a hash code for nine int values followed by an object.
   *
   * @return Hash code.
   */
  public static int hash(int value1, int value2, int value3, int value4, int value5, int value6, int value7,
      int value8, int value9, Object o) {
    // Same 31-based polynomial as a manual field-by-field hashCode, with int overflow wrapping
    // silently.
    return ((((((((value1 * 31 + value2) * 31 + value3) * 31 + value4) * 31 + value5) * 31 + value6) * 31
        + value7) * 31 + value8) * 31 + value9) * 31 + Objects.hashCode(o);
  }

  /**
   * fieldNames is semicolon separated and must list values in the same order; more names than
   * values throws ArrayIndexOutOfBoundsException.
   */
  public static String recordToString(Object[] values, Class cls, String fieldNames) {
    StringBuilder sb = new StringBuilder();
    sb.append(cls.getSimpleName()).append("[");
    // An empty name string gives zero fields, since split would otherwise yield one empty name.
    String[] fields = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
    for (int i = 0; i < fields.length; i++) {
      sb.append(fields[i]).append("=").append(values[i]);
      if (i != fields.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  public static Set setOf(Object o1) {
    return Set.of(new Object[]{o1});
  }
}
