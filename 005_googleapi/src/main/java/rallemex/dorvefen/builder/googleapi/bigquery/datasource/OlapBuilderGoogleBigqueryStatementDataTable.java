/*
 * Defines a data table by a free BigQuery SQL statement instead of a stored table, so buildSelect
 * returns the statement itself for a full load. For an incremental load, it either fills the
 * optional incremental template or wraps the statement as a subquery filtered by the marker
 * condition. Legacy SQL mode comes from the flag or from a #legacySQL prefix. A change of
 * statement text forces the columns to be refreshed on update.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdSql;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "goBigqueryStatementDT")
public class OlapBuilderGoogleBigqueryStatementDataTable extends OlapBuilderGoogleBigqueryBaseDataTable implements IOlapBuilderJaxbListener {

    public static final CdProperty STATEMENT = new CdReadWriteProperty(OlapBuilderGoogleBigqueryStatementDataTable.class, "statement", true) {
        public Class<?> getTypeForDefaultEditor() {
            return CdSql.class;
        }
    };

    public static final CdProperty STATEMENT_INCREMENTAL = new CdReadWriteProperty(OlapBuilderGoogleBigqueryStatementDataTable.class, "statementIncremental", false) {
        public boolean isForIncrLoad() {
            return true;
        }

        public Class<?> getTypeForDefaultEditor() {
            return CdSql.class;
        }
    };

    public static final CdProperty USE_LEGACY_CODE = new CdReadWriteProperty(OlapBuilderGoogleBigqueryStatementDataTable.class, "useLegacyCode", true);

    @XmlAttribute(required = true)
    protected String statement;

    @XmlAttribute(required = false)
    protected String statementIncremental;

    /**
     * Null is read as legacy mode, both by useLegacyCode and after unmarshalling.
     */
    @XmlAttribute
    protected Boolean useLegacyCode = false;

    public OlapBuilderGoogleBigqueryStatementDataTable() {

    }

    public OlapBuilderGoogleBigqueryStatementDataTable(String tableName, String statement) {
        super(tableName);
        this.statement = statement;
    }

    public boolean isNameReadOnly() {
        return false;
    }

    public boolean isDiscoveredInDataSource() {
        return false;
    }

    public String getInternalFriendlyTypeName() {
        return "Google BigQuery Statement";
    }

    @Override
    protected boolean useLegacyCode() {
        // Legacy mode applies when the flag is null or true, or when the statement starts with the
        // #legacySQL prefix even though the flag is false.
        return useLegacyCode == null || useLegacyCode || statement.startsWith("#legacySQL");
    }

    @Override
    protected String buildSelect(OlapBuilderGoogleBigqueryConnection connection, @Nullable Comparable incrLoadMarker) {
        if (incrLoadMarker != null) {
            if (CdStringUtils.isNotEmpty(statementIncremental)) {
                String restriction = setupIncrLoadRestrictionValue(getName(), incrLoadMarker);
                // Every '?' in the template is replaced by the value text from
                // setupIncrLoadRestrictionValue. For example, 'SELECT * FROM t WHERE d > ?' gets
                // the marker value in place of '?'.
                return statementIncremental.replace("?", restriction);
            }
            else {
                // "select * from (stmt) where col > 123"
                String restriction = setupIncrLoadRestriction(getName(), incrLoadMarker);
                // The statement runs unchanged inside the subquery, and the alias temp names it
                // for the outer SELECT, which applies the marker condition.
                return "SELECT * FROM (" + statement + ") temp WHERE " + restriction;
            }
        }
        else {
            return statement;
        }
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderGoogleBigqueryConnection>, IOlapBuilderDataTableDef<OlapBuilderGoogleBigqueryConnection>> getValidator() {
        return new OlapBuilderBigQueryStatementDataTableValidator();
    }

    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }
        // newTable is cast without a check, so it must be a statement data table; beyond the
        // inherited test, only the statement text is compared.
        final OlapBuilderGoogleBigqueryStatementDataTable tableUpdate = (OlapBuilderGoogleBigqueryStatementDataTable) newTable;
        return !Objects.equals(statement, tableUpdate.statement);
    }

    public void beforeMarshal() {
        // nothing to do
    }

    public void afterUnmarshal() {
        // A missing flag is stored as true, the same reading that useLegacyCode gives to null.
        useLegacyCode = useLegacyCode == null || useLegacyCode;
    }
}
