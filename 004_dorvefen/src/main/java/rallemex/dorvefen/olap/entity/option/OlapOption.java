/*
 * Holds the fixed set of keyword options used as function options in MDX, each a shared instance
 * that carries its lexeme. valueOf maps an exact lexeme to its constant, so parsing the same
 * keyword twice yields the same object. The protected constructor lets subclasses create options
 * with other lexemes. Every text form (MDX output, both debugger views and toString) returns the
 * lexeme unchanged, and only the friendly type name adds a prefix.
 */
package rallemex.dorvefen.olap.entity.option;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapTruncatedString;

public class OlapOption extends OlapOtherNonScalarAbstractEntity {
  /**
   * Each constant's lexeme is spelled exactly like its field name, and that spelling is the string
   * valueOf matches to return it.
   */
  public static final OlapOption ADD_TO_RESULT     = new OlapOption("ADD_TO_RESULT");
  public static final OlapOption AFTER             = new OlapOption("AFTER");
  public static final OlapOption ALL               = new OlapOption("ALL");
  public static final OlapOption ASC               = new OlapOption("ASC");
  public static final OlapOption BASC              = new OlapOption("BASC");
  public static final OlapOption BDESC             = new OlapOption("BDESC");
  public static final OlapOption BEFORE            = new OlapOption("BEFORE");
  public static final OlapOption BEFORE_AND_AFTER  = new OlapOption("BEFORE_AND_AFTER");
  public static final OlapOption DESC              = new OlapOption("DESC");

  /**
   * CASE_SENSITIVE and CASE_INSENSITIVE are looked up by name in valueOf like the other
   * options.
   */
  public static final OlapOption CASE_SENSITIVE   = new OlapOption("CASE_SENSITIVE");
  public static final OlapOption CASE_INSENSITIVE = new OlapOption("CASE_INSENSITIVE");
  public static final OlapOption CONSTRAINED      = new OlapOption("CONSTRAINED");
  public static final OlapOption EXCLUDEEMPTY     = new OlapOption("EXCLUDEEMPTY");
  public static final OlapOption INCLUDEEMPTY     = new OlapOption("INCLUDEEMPTY");

  public static final OlapOption LEAVES = new OlapOption("LEAVES");
  public static final OlapOption POST   = new OlapOption("POST");

  public static final OlapOption RECURSIVE         = new OlapOption("RECURSIVE");
  public static final OlapOption SELF              = new OlapOption("SELF");
  public static final OlapOption SELF_AND_AFTER    = new OlapOption("SELF_AND_AFTER");
  public static final OlapOption SELF_AND_BEFORE   = new OlapOption("SELF_AND_BEFORE");
  public static final OlapOption SELF_BEFORE_AFTER = new OlapOption("SELF_BEFORE_AFTER");
  public static final OlapOption TYPED             = new OlapOption("TYPED");
  
  /**
   * Prefix for the type name shown to users; the lexeme is appended to it in parentheses.
   */
  private static final String FRIENDLY_NAME = "function option";

  /**
   * The keyword text, returned as written wherever this option is rendered.
   */
  private final String lexeme;

  /**
   * Protected, so new lexemes come only from subclasses or from this package; the public way to
   * get an option is valueOf or a constant.
   */
  protected OlapOption(String lexeme) {
    this.lexeme = lexeme;
  }

  public String getLexeme() {
    return lexeme;
  }

  @Override
  public String getFriendlyTypeName() {
    // For ASC this yields "function option(ASC)".
    return FRIENDLY_NAME + '(' + lexeme + ')';
  }

  /**
   * Matching is exact and case-sensitive: "asc" is not found and throws. A null lexeme fails in
   * the String switch with a NullPointerException before any case is tried.
   */
  public static OlapOption valueOf(String lexeme) {
    switch (lexeme) {
      case "ADD_TO_RESULT":
        return ADD_TO_RESULT;
      case "AFTER":
        return AFTER;
      case "ALL":
        return ALL;
      case "ASC":
        return ASC;
      case "BASC":
        return BASC;
      case "BDESC":
        return BDESC;
      case "BEFORE":
        return BEFORE;
      case "BEFORE_AND_AFTER":
        return BEFORE_AND_AFTER;
      case "CASE_SENSITIVE":
        return CASE_SENSITIVE;
      case "CASE_INSENSITIVE":
        return CASE_INSENSITIVE;
      case "CONSTRAINED":
        return CONSTRAINED;
      case "DESC":
        return DESC;
      case "EXCLUDEEMPTY":
        return EXCLUDEEMPTY;
      case "INCLUDEEMPTY":
        return INCLUDEEMPTY;
      case "LEAVES":
        return LEAVES;
      case "POST":
        return POST;
      case "RECURSIVE":
        return RECURSIVE;
      case "SELF":
        return SELF;
      case "SELF_AND_AFTER":
        return SELF_AND_AFTER;
      case "SELF_AND_BEFORE":
        return SELF_AND_BEFORE;
      case "SELF_BEFORE_AFTER":
        return SELF_BEFORE_AFTER;
      case "TYPED":
        return TYPED;
      default:
        // An unknown lexeme such as "FOO" gives the message "No enum constant OlapOption [FOO]".
        throw new IllegalArgumentException("No enum constant OlapOption [" + lexeme + ']');
    }
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize)
      throws OlapTruncatedString {
    // The truncate and maxSize arguments and the name context are ignored: the lexeme is always
    // returned whole, and this body never throws OlapTruncatedString.
    return lexeme;
  }

  @Override
  public String toStringForDebugger() {
    return lexeme;
  }

  @Override
  public String toStringForDebuggerAsValue() {
    // Shown as a value, an option reads the same as in the debugger: its bare lexeme.
    return toStringForDebugger();
  }

  @Override
  public String toString() {
    return lexeme;
  }
}
