/*
 * Collects one tidy column of cell values for a single tuple position on one axis. populate is
 * called once per cell position Si. It keeps only cells whose coordinate on this axis equals
 * tupleIdx, and appends one entry per accepted cell to eight parallel property lists. With paging,
 * the last coordinate routes the cell to the main column (0) or to page column k-1. compact nulls
 * property lists that hold no value. freeze folds a single shared format string into fs and drops
 * the per-row format and type lists.
 */
package rallemex.dorvefen.tidytable;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResErrorCell;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableCellsColumn extends MdxTidyTableColumn {

    /**
     * Position on this column's axis whose cells this column keeps.
     */
    private final int tupleIdx;
    /**
     * Every populate branch appends to all eight lists together, keeping row indexes aligned
     * across values, types, formats, colors and errors.
     */
    private final ArrayList<Object> values = new ArrayList<>();
    private List<OlapScalarEntityTidyType> valueTypes = new ArrayList<>();
    private List<OlapScalarEntityTidyType> valueTypesParam = new ArrayList<>();
    private List<TidyTableCellError> errors = new ArrayList<>();
    private List<String> formattedValues = new ArrayList<>();
    private List<String> formatString = new ArrayList<>();
    private List<Object> backColors = new ArrayList<>();
    private List<Object> foreColors = new ArrayList<>();

    /**
     * Initial format string; freeze replaces it when all non-null per-cell format strings agree.
     */
    @Nullable
    private String fs;
    @Nullable
    private String color;

    /**
     * One extra column per page caption; a cell with last coordinate k goes to pages[k-1].
     */
    @Nullable
    private MdxTidyTableCellsColumn[] pages;


    public MdxTidyTableCellsColumn(MdxTidyTableColumnAxisInfo axis, int tupleIdx, TidyTableNameCaption name, @Nullable String fs, @Nullable String color,
                                   @Nullable TidyTableNameCaption[] pages) {
        super(TidyTableClassID.MDX_CELLS, axis, name);

        this.tupleIdx = tupleIdx;
        this.fs = fs;
        this.color = color;
        if (pages != null) {
            this.pages = new MdxTidyTableCellsColumn[pages.length];
            for (int pp = 0; pp < this.pages.length; pp++) {
                // Page columns share the axis, tuple index and color, but start with no format
                // string and no nested pages.
                this.pages[pp] = new MdxTidyTableCellsColumn(axis, tupleIdx, pages[pp], null, color, null);
            }
        }
    }

    @Override
    public void populate(MdxTidyTableHelper helper, int[] Si) {
        int axisNB = axis.getAxis();
        if (Si[axisNB] == tupleIdx) {
            OlapResCell cell = helper.getCells().getCell(Si);
            // Without paging every matching cell lands here; with paging only cells whose last
            // coordinate is 0 do. For example, with paging, tupleIdx 3 on axis 0 and Si {3, 0, 2},
            // the cell goes to pages[1].
            if (!helper.hasPaging() || Si[Si.length - 1] == 0) {
                // An error cell still adds a row: nulls in every property list plus an error
                // holding the numeric code as a string and the message.
                if (cell instanceof OlapResErrorCell) {
                    OlapException error = cell.getException();
                    String code = String.valueOf(error.getErrorCode().getValue());
                    String description = error.getMessage();
                    values.add(null);
                    valueTypes.add(null);
                    valueTypesParam.add(null);
                    formattedValues.add(null);
                    formatString.add(null);
                    backColors.add(null);
                    foreColors.add(null);
                    errors.add(new TidyTableCellError(code, description));
                } else {
                    // Each property index comes from the helper; -1 means the property was not
                    // requested, and the converter then yields null.
                    values.add(toValue(cell, helper.getCellPropertyValueIndex()));
                    valueTypes.add(toValueType(cell, helper.getCellPropertyValueIndex()));
                    valueTypesParam.add(toValueSubType(cell, helper.getCellPropertyValueIndex()));
                    formattedValues.add(toFormattedValue(cell, helper.getCellPropertyFormattedValueExIndex()));
                    formatString.add(toFormatString(cell, helper.getCellPropertyFormatStringIndex()));
                    backColors.add(toHexColor(cell, helper.getCellPropertyBackColorIndex()));
                    foreColors.add(toHexColor(cell, helper.getCellPropertyForeColorIndex()));
                    errors.add(null);
                }
            } else if (helper.hasPaging() && Si[Si.length - 1] > 0) {
                // Requires that the constructor received page captions covering the last
                // coordinate, or this index fails.
                MdxTidyTableCellsColumn page = pages[Si[Si.length - 1] - 1];
                if (cell instanceof OlapResErrorCell) {
                    OlapException error = cell.getException();
                    String code = String.valueOf(error.getErrorCode().getValue());
                    String description = error.getMessage();
                    page.values.add(null);
                    page.valueTypes.add(null);
                    page.valueTypesParam.add(null);
                    page.formattedValues.add(null);
                    page.formatString.add(null);
                    page.backColors.add(null);
                    page.foreColors.add(null);
                    page.errors.add(new TidyTableCellError(code, description));
                } else {
                    page.values.add(toValue(cell, helper.getCellPropertyValueIndex()));
                    page.valueTypes.add(toValueType(cell, helper.getCellPropertyValueIndex()));
                    page.valueTypesParam.add(toValueSubType(cell, helper.getCellPropertyValueIndex()));
                    page.formattedValues.add(toFormattedValue(cell, helper.getCellPropertyFormattedValueExIndex()));
                    page.formatString.add(toFormatString(cell, helper.getCellPropertyFormatStringIndex()));
                    page.backColors.add(toHexColor(cell, helper.getCellPropertyBackColorIndex()));
                    page.foreColors.add(toHexColor(cell, helper.getCellPropertyForeColorIndex()));
                    page.errors.add(null);
                }
            }
        }
    }

    @Override
    public void inferType() {
        // Pages are inferred after the main column, each through its own override.
        super.inferType();

        if (pages != null) {
            for (MdxTidyTableCellsColumn page: pages) {
                page.inferType();
            }
        }
    }

    @Override
    public void compact() {
        // A list holding only nulls (or nothing) becomes null; values, valueTypes and
        // valueTypesParam are kept, so row counts and types stay available.
        if (isPropertyEmpty(formattedValues)) {
            formattedValues = null;
        }
        if (isPropertyEmpty(formatString)) {
            formatString = null;
        }
        if (isPropertyEmpty(backColors)) {
            backColors = null;
        }
        if (isPropertyEmpty(foreColors)) {
            foreColors = null;
        }
        if (isPropertyEmpty(errors)) {
            errors = null;
        }

        if (pages != null) {
            for (MdxTidyTableCellsColumn page: pages) {
                page.compact();
            }
        }
    }

    /**
     * If every non-null format string is equal it becomes fs: ["#,##0", null, "#,##0"] sets fs to
     * "#,##0", while ["0", "0.00"] or all nulls leave fs as it was.
     */
    @Override
    public void freeze() {
        if (formatString != null) {
            boolean usedFormatStringOK = true;
            String usedFormatString = null;
            for (int ii = 0; ii < formatString.size(); ii++) {
                String fs = formatString.get(ii);
                if (fs != null) {
                    if (usedFormatString == null) {
                        usedFormatString = fs;
                    } else if (!usedFormatString.equals(fs)) {
                        usedFormatStringOK = false;
                        usedFormatString = null;
                        break;
                    }
                }
            }
            if (usedFormatStringOK && usedFormatString != null) {
                this.fs = usedFormatString;
            }
        }

        // After freeze these lists are null, so getValueType and getValueTypeParam must not be
        // called on a frozen column.
        formatString = null;
        valueTypes = null;
        valueTypesParam = null;

        if (pages != null) {
            for (MdxTidyTableCellsColumn page: pages) {
                page.freeze();
            }
        }
    }

    @Nullable
    private static Object toValue(OlapResCell cell, int propIndex) {
        // A missing property index or a null property value gives null rather than an error.
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        return value != null ? value.toTidyTableValue() : null;
    }

    @Nullable
    private static OlapScalarEntityTidyType toValueType(OlapResCell cell, int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        return value != null ? value.toTidyTableValueType() : null;
    }

    @Nullable
    private static OlapScalarEntityTidyType toValueSubType(OlapResCell cell, int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        return value != null ? value.toTidyTableValueSubType() : null;
    }

    @Nullable
    private static String toFormattedValue(OlapResCell cell, int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        // Expects the property's tidy value to be a String; any other type raises
        // ClassCastException.
        return value != null ? (String) value.toTidyTableValue() : null;
    }

    @Nullable
    private static String toFormatString(OlapResCell cell, int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        return value != null ? (String) value.toTidyTableValue() : null;
    }

    /**
     * Numbers and strings that parse as an int are converted with CdMdxColorUtils.hexValue, e.g.
     * "255" becomes hexValue(255). A string that does not parse, such as "red", or any other type
     * is returned unchanged. The catch also covers failures inside hexValue.
     */
    @Nullable
    private static Object toHexColor(OlapResCell cell, int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? cell.getRequestPropertyValue(propIndex) : null;
        if (value == null) {
            return null;
        }

        Object tdValue = value.toTidyTableValue();
        if (tdValue == null) {
            return null;
        }

        if (tdValue instanceof Number || tdValue instanceof String) {
            try {
                Number num;
                if (tdValue instanceof String) {
                    num = Integer.parseInt((String) tdValue);
                } else {
                    num = (Number) tdValue;
                }
                return CdMdxColorUtils.hexValue(num.intValue());
            } catch (RuntimeException e) {
                return tdValue;
            }
        }

        return tdValue;
    }

    /**
     * True for a null list, an empty list or a list of nulls only.
     */
    private static boolean isPropertyEmpty(@Nullable List<?> values) {
        if (values != null) {
            for (Object value: values) {
                if (value != null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Counts rows of the main column only; page columns hold their own rows.
     */
    @Override
    public int getRowCount() {
        return values.size();
    }

    @Override
    @Nullable
    public Object getValue(int row) {
        return values.get(row);
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType getValueType(int row) {
        return valueTypes.get(row);
    }

    @Override
    @Nullable
    public OlapScalarEntityTidyType getValueTypeParam(int row) {
        return valueTypesParam.get(row);
    }
}
