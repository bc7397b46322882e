package rallemex.dorvefen.olap.entity.result;

import org.jetbrains.annotations.Nullable;

/**
 * Name of a result axis: its number and, for the first ones, its MDX name (COLUMNS, ROWS ...).
 */
public class OlapResAxisName {
  public enum Builtin {
    COLUMNS,
    ROWS,
    PAGES,
    SECTIONS,
    CHAPTERS
  }

  private final long number;

  public OlapResAxisName(long number) {
    this.number = number;
  }

  public long getNumber() {
    return number;
  }

  /**
   * Null for the axes after CHAPTERS.
   */
  @Nullable
  public Builtin getBuiltin() {
    // Negative numbers and numbers past CHAPTERS give null. The int cast holds only after that
    // range check.
    return number >= 0 && number < Builtin.values().length ? Builtin.values()[(int) number] : null;
  }

  /**
   * The lower case MDX name of the axis (e.g. "rows"), "axis(n)" after the built-in ones.
   */
  public String getRole() {
    Builtin builtin = getBuiltin();
    // E.g. 1 gives "rows" and 7 gives "axis(7)".
    return builtin != null ? builtin.name().toLowerCase() : "axis(" + number + ")";
  }

  /**
   * The XMLA name of the axis (e.g. "Axis0").
   */
  public String getXmlaName() {
    // Numbered for every axis, built-in or not: columns are "Axis0".
    return "Axis" + number;
  }

  @Override
  public boolean equals(Object o) {
    // Equal by number only, consistent with hashCode.
    return o instanceof OlapResAxisName other && number == other.number;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(number);
  }

  @Override
  public String toString() {
    return getRole();
  }
}
