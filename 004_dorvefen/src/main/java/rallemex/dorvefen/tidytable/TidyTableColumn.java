package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a tidy table. Columns are serialized as JSON from their fields: once filled, the
 * type is inferred from the values (inferType), the empty properties dropped (compact) and what
 * is only needed while building released (freeze).
 */
public abstract class TidyTableColumn {

    private final TidyTableClassID classID;

    @Nullable
    private final String role;

    private final String name;

    private final String caption;

    /**
     * The type shared by the values (MIXED when they differ, NULL without value).
     */
    @Nullable
    private OlapScalarEntityTidyType type;

    @Nullable
    private OlapScalarEntityTidyType typeParam;

    protected TidyTableColumn(TidyTableClassID classID, @Nullable String role, TidyTableNameCaption name) {
        this.classID = classID;
        this.role = role;
        this.name = name.getName();
        this.caption = name.getCaption();
    }

    public TidyTableClassID getClassID() {
        return classID;
    }

    @Nullable
    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    @Nullable
    public OlapScalarEntityTidyType getType() {
        return type;
    }

    /**
     * Rows run from 0 to getRowCount() - 1; the three per-row getters take an index in that range.
     */
    public abstract int getRowCount();

    @Nullable
    public abstract Object getValue(int row);

    @Nullable
    public abstract OlapScalarEntityTidyType getValueType(int row);

    @Nullable
    public abstract OlapScalarEntityTidyType getValueTypeParam(int row);

    /**
     * Sets the type of the column from the types of its values.
     */
    public void inferType() {
        // Must run before freeze: once a scalar entity column is frozen, every row reads as
        // untyped and the column comes out NULL.
        final int rowCount = getRowCount();
        OlapScalarEntityTidyType inferred = null;
        OlapScalarEntityTidyType inferredParam = null;
        // Once two params differ the column param stays null to the end; without this flag a later
        // row would set it again.
        boolean paramMixed = false;
        for (int row = 0; row < rowCount; row++) {
            final OlapScalarEntityTidyType valueType = getValueType(row);
            // Empty rows, with no type or NULL, count toward neither the type nor the param.
            if (valueType == null || valueType == OlapScalarEntityTidyType.NULL) {
                continue;
            }
            if (inferred == null) {
                inferred = valueType;
            } else if (inferred != valueType) {
                inferred = OlapScalarEntityTidyType.MIXED;
            }
            // The param is read only on typed rows, and a null param is skipped rather than
            // breaking the agreement.
            final OlapScalarEntityTidyType valueTypeParam = getValueTypeParam(row);
            if (valueTypeParam != null && !paramMixed) {
                if (inferredParam == null) {
                    inferredParam = valueTypeParam;
                } else if (inferredParam != valueTypeParam) {
                    inferredParam = null;
                    paramMixed = true;
                }
            }
        }
        // With no rows, or only empty ones, the type is NULL, never null; the param stays null.
        this.type = inferred != null ? inferred : OlapScalarEntityTidyType.NULL;
        this.typeParam = inferredParam;
    }

    /**
     * Drops the properties without value.
     */
    public abstract void compact();

    /**
     * Releases what is only needed while building the column.
     */
    public abstract void freeze();
}
