/*
 * Decodes a string produced by DataWriter field by field, advancing a single cursor, pos. Calls
 * must follow the writer's order exactly, because nothing in the data marks field boundaries.
 */
package ai.grazie.rules.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class DataReader {
  private final String s;
  private int pos = 0;

  public DataReader(String s) {
    this.s = s;
  }

  public String string() {
    var len = shortInt();
    var start = pos;
    pos += len;
    return s.substring(start, pos);
  }

  public short shortInt() {
    return (short) s.charAt(pos++);
  }

  public List<String> stringList() {
    return list(this::string);
  }

  public <T> List<T> list(Supplier<T> eachItem) {
    var length = shortInt();
    var list = new ArrayList<T>(length);
    for (int i = 0; i < length; i++) list.add(eachItem.get());
    return list;
  }

  public double readDouble() {
    // Reassembles four 16-bit chars, most significant first. The chars widen without sign
    // extension, so the OR does not smear bits.
    var l = ((long) s.charAt(pos++) << 48)
            | ((long) s.charAt(pos++) << 32)
            | ((long) s.charAt(pos++) << 16)
            | s.charAt(pos++);
    return Double.longBitsToDouble(l);
  }

  public boolean isAtEnd() {
    return pos == s.length();
  }
}
