/*
 * Appends each value to one StringBuilder as 16-bit chars, producing the format DataReader
 * decodes. result returns everything written so far.
 */
package ai.grazie.rules.util;

import java.util.List;
import java.util.function.Consumer;

public final class DataWriter {
  private final StringBuilder sb = new StringBuilder();

  /**
   * @param anInt an integer between -2^15 and 2^15 - 1, inclusive.
   */
  public DataWriter shortInt(int anInt) {
    // The check runs only with assertions enabled. Otherwise the char cast silently drops higher
    // bits; for example, 70000 is written as 4464.
    assert anInt <= Short.MAX_VALUE && anInt >= Short.MIN_VALUE;
    sb.append((char)anInt);
    return this;
  }

  public DataWriter string(String s) {
    // Strings longer than 32767 chars exceed this range.
    shortInt(s.length());
    sb.append(s);
    return this;
  }

  public DataWriter stringList(List<String> list) {
    return list(list, this::string);
  }

  public <T> DataWriter list(List<T> list, Consumer<T> eachItem) {
    shortInt(list.size());
    for (var item : list)
      eachItem.accept(item);
    return this;
  }

  public void writeDouble(double d) {
    var l = Double.doubleToLongBits(d);
    // Each cast keeps the low 16 bits of the shifted value, so 1.0 (bits 0x3FF0000000000000)
    // becomes the chars 0x3FF0, 0, 0, 0.
    sb.append((char)(l >> 48));
    sb.append((char)(l >> 32));
    sb.append((char)(l >> 16));
    sb.append((char)l);
  }

  public String result() {
    return sb.toString();
  }
}
