package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The cell properties known by the engine (XMLA names and MDX names).
 */
public abstract class OlapIntrinsicCellProperties {
  /**
   * The given cell value takes precedence. The context is read only when the caller passes none.
   */
  public static final OlapCellProperty VALUE = new OlapCellProperty("Value", "VALUE", CdXmlaSchemaType.DBTYPE_VARIANT, true) {
    @Override
    public boolean isValue() {
      return true;
    }

    @Override
    public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
      return cellValue != null ? cellValue : context.getCellValueAsScalar();
    }
  };

  /**
   * The position of the cell in the result: set by the renderers, not evaluated.
   */
  public static final OlapCellProperty CELL_ORDINAL = new OlapCellProperty("CellOrdinal", "CELL_ORDINAL", CdXmlaSchemaType.DBTYPE_UI4, true) {
    @Override
    public boolean isCellOrdinal() {
      return true;
    }

    // Always null: callers must accept a null value for this property and fill the ordinal in
    // themselves.
    @Override
    @Nullable
    public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
      return null;
    }
  };

  /**
   * This one has no eval override, so it uses OlapCellProperty.eval. format() calls it to read the
   * format string of the cell.
   */
  public static final OlapCellProperty FORMAT_STRING = new OlapCellProperty("FormatString", "FORMAT_STRING", CdXmlaSchemaType.DBTYPE_WSTR);

  public static final OlapCellProperty FORMATTED_VALUE = new OlapCellProperty("FmtValue", "FORMATTED_VALUE", CdXmlaSchemaType.DBTYPE_WSTR, true) {
    @Override
    public boolean isFormattedValue() {
      return true;
    }

    @Override
    public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
      // False: the special formatters are never used here, even when the value has one. Only
      // FORMATTED_VALUE_EX uses them.
      return format(context, cellValue, false);
    }
  };

  /**
   * As FORMATTED_VALUE for the renderers that know the special (e.g. HTML) formatters.
   */
  public static final OlapCellProperty FORMATTED_VALUE_EX = new OlapCellProperty("FmtValueEx", "FORMATTED_VALUE_EX", CdXmlaSchemaType.DBTYPE_WSTR, true) {
    @Override
    public boolean isFormattedValueEx() {
      return true;
    }

    @Override
    public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
      return format(context, cellValue);
    }
  };

  public static final OlapCellProperty BACK_COLOR = new OlapCellProperty("BackColor", "BACK_COLOR", CdXmlaSchemaType.DBTYPE_UI4);
  public static final OlapCellProperty FORE_COLOR = new OlapCellProperty("ForeColor", "FORE_COLOR", CdXmlaSchemaType.DBTYPE_UI4);
  public static final OlapCellProperty FONT_NAME = new OlapCellProperty("FontName", "FONT_NAME", CdXmlaSchemaType.DBTYPE_WSTR);
  public static final OlapCellProperty FONT_SIZE = new OlapCellProperty("FontSize", "FONT_SIZE", CdXmlaSchemaType.DBTYPE_UI2);
  public static final OlapCellProperty FONT_FLAGS = new OlapCellProperty("FontFlags", "FONT_FLAGS", CdXmlaSchemaType.DBTYPE_I4);
  public static final OlapCellProperty LANGUAGE = new OlapCellProperty("Language", "LANGUAGE", CdXmlaSchemaType.DBTYPE_UI4);
  public static final OlapCellProperty ACTION_TYPE = new OlapCellProperty("ActionType", "ACTION_TYPE", CdXmlaSchemaType.DBTYPE_I4, true);
  public static final OlapCellProperty UPDATEABLE = new OlapCellProperty("Updateable", "UPDATEABLE", CdXmlaSchemaType.DBTYPE_I4, true);
  public static final OlapCellProperty ICC_STYLE = new OlapCellProperty("IccStyle", "ICC_STYLE", CdXmlaSchemaType.DBTYPE_WSTR);
  public static final OlapCellProperty ICC_CLASS_NAME = new OlapCellProperty("IccClassName", "ICC_CLASS_NAME", CdXmlaSchemaType.DBTYPE_WSTR);

  /**
   * The properties of a cell when the request asks for none (the XMLA default ones).
   */
  public static final List<OlapCellProperty> DEFAULT = List.of(CELL_ORDINAL, VALUE, FORMATTED_VALUE);

  /**
   * The properties requested by default by the reporting (when none are given in the statement).
   */
  public static final List<OlapCellProperty> DEFAULT_EX = List.of(CELL_ORDINAL, VALUE, FORMATTED_VALUE, FORMAT_STRING, BACK_COLOR, FORE_COLOR, ICC_STYLE, ICC_CLASS_NAME);

  /**
   * Holder of constants only: abstract with a private constructor, so it is never instantiated.
   */
  private OlapIntrinsicCellProperties() {
  }

  /**
   * The value formatted with its FORMAT_STRING (Excel or Java syntax, standard names accepted);
   * the plain string value without format string.
   */
  private static OlapScalarEntity format(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
    return format(context, cellValue, true);
  }

  /**
   * Order matters. A null or MDX null value is returned as is (not turned into a string). A
   * missing or empty format string gives the plain string. In ex mode a special formatter wins
   * before any standard name is looked up.
   */
  private static OlapScalarEntity format(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue, boolean ex) {
    OlapScalarEntity value = cellValue != null ? cellValue : context.getCellValueAsScalar();
    if (value == null || value.isMdxNull()) {
      return value;
    }
    // Evaluated with the resolved value, so it still sees a value when the caller passed none.
    OlapScalarEntity formatString = FORMAT_STRING.eval(context, value);
    if (formatString == null || formatString.isMdxNull() || formatString.asString().isEmpty()) {
      return new OlapStringEntity(value.asString());
    }
    Locale locale = context.getLocale();
    String format = formatString.asString();
    if (ex && value.hasSpecialFormatter()) {
      return new OlapStringEntity(value.specialFormat(locale, format));
    }
    String formatted;
    OlapFormatStringName standard = OlapFormatStringName.fromStandardName(format);
    if (standard != null) {
      // A standard name without an Excel data format gives the plain string rather than an error.
      formatted = standard.getExcelDataFormat() == null ? value.asString() : value.excelFormat(context, locale, standard.getExcelDataFormat());
    } else if (isJavaSyntax(context, formatString)) {
      formatted = value.javaFormat(context, locale, format);
    } else {
      formatted = value.excelFormat(context, locale, format);
    }
    // A formatter returning null falls back to the plain string. A non-null value always ends up
    // as a string entity.
    return new OlapStringEntity(formatted != null ? formatted : value.asString());
  }

  /**
   * An explicit Java or Excel mark on the format string wins. Otherwise, including for non-string
   * format strings, the request's default syntax decides.
   */
  private static boolean isJavaSyntax(GFCellPropertyEvalContext context, OlapScalarEntity formatString) {
    if (formatString instanceof OlapAbstractStringEntity<?> string) {
      if (string.isJavaFormatString()) {
        return true;
      }
      if (string.isExcelFormatString()) {
        return false;
      }
    }
    return context.getRequestProperties().getDefaultFormatStringSyntax() == OlapFormatStringSyntax.JAVA;
  }
}
