/*
 * Holds the definition of an OLAP builder data source: its name, description, visibility and
 * flags, the data tables bound to it, and views kept only in memory. JAXB serializes it to XML
 * through field access, in alphabetical order. Tables come in through addTable or link, which also
 * point each table back at this source; lookups then search that list by name, file name or id.
 * Subclasses report their report type, discovery support and creatable table types. Those answers
 * drive report query execution and the UX wizards built here for creating the source and its
 * tables.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdClassUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlSerializable;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.dorvefen.builder.model.validation.OlapBuilderBaseDataSourceValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroup;
import rallemex.dorvefen.builder.ux.meta.datasource.UxImage;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.dorvefen.builder.ux.meta.datatable.wizard.UxBuilderCreateDataTableWizardSteps;
import rallemex.dorvefen.builder.ux.meta.datatable.wizard.UxBuilderCreateTypedDataTableWizard;
import rallemex.dorvefen.builder.ux.meta.datatable.wizard.UxBuilderDataSourceTableTypeForm;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class OlapBuilderBaseDataSource<CONNECTION extends IOlapBuilderConnection>
        implements IOlapBuilderDataSource<CONNECTION>, CdXmlSerializable, Cloneable {
    /**
     * Property descriptors whose names match the bean accessors of this class; the read-write ones
     * pair with the stored fields below.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "description");
    public static final CdProperty VISIBILITY = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "visibility");
    public static final CdProperty INCLUDE_SYNONYMS = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "includeSynonyms");
    public static final CdProperty DISABLE_READ_ONLY_MODE = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "disableReadOnlyMode");

    /**
     * Read-only descriptors for derived values computed by isReportingSupported,
     * isDiscoverTablesSupported, isCreateTableSupported and getCreatedTableTypes rather than
     * stored.
     */
    public static final CdProperty IS_REPORTING_SUPPORTED = new CdReadProperty(OlapBuilderBaseDataSource.class, "reportingSupported");
    public static final CdProperty IS_DISCOVER_TABLES_SUPPORTED = new CdReadProperty(OlapBuilderBaseDataSource.class, "discoverTablesSupported");
    public static final CdProperty IS_CREATE_TABLE_SUPPORTED = new CdReadProperty(OlapBuilderBaseDataSource.class, "createTableSupported");
    public static final CdProperty CREATED_TABLE_TYPES = new CdReadProperty(OlapBuilderBaseDataSource.class, "createdTableTypes");

    /**
     * Location of the XML file this definition came from; marked transient so it is not written
     * into the XML itself.
     */
    @XmlTransient
    @Nullable
    private File xmlFile;
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute(required = false)
    @Nullable
    private String description;
    @XmlAttribute(name = "visibility", required = false)
    @Nullable
    private OlapBuilderDataSourceVisibility visibility;
    @XmlAttribute(name = "includeSynonyms", required = false)
    private boolean includeSynonyms;
    @XmlAttribute(name = "disableReadOnlyMode", required = false)
    private boolean disableReadOnlyMode;

    @XmlElementRef
    private List<OlapBuilderBaseDataTable<CONNECTION>> tables = new ArrayList<>();

    /**
     * Views registered through link; they are not serialized and exist only in memory, so they are
     * lost on reload and are reset by cloneForDimensionBrowsing and moveAllTablesTo.
     */
    @XmlTransient
    private List<IOlapBuilderDataViewDef> transientViews = new ArrayList<>();

    /**
     * The no-argument constructor leaves name null; it is the constructor JAXB and
     * createEmptyDataSource rely on, the latter calling it reflectively after forcing access.
     */
    protected OlapBuilderBaseDataSource() {
        this(null);
    }

    public OlapBuilderBaseDataSource(String name) {
        this.name = name;
    }

    public OlapBuilderBaseDataSource(String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }

    protected OlapBuilderBaseDataSource(String name, @Nullable String description, @Nullable OlapBuilderDataSourceVisibility visibility,
                                        boolean includeSynonyms,
                                        boolean disableReadOnlyMode) {
        this.name = name;
        this.description = description;
        this.visibility = visibility;
        this.includeSynonyms = includeSynonyms;
        this.disableReadOnlyMode = disableReadOnlyMode;
    }

    @Nullable
    public OlapBuilderDataSourceVisibility getVisibility() {
        return this.visibility;
    }

    public void setVisibility(@Nullable OlapBuilderDataSourceVisibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Reports true whenever getReportDataSourceMeta yields a value; the base version always builds
     * one, so only a subclass override that returns null turns reporting off.
     */
    public boolean isReportingSupported() {
        return getReportDataSourceMeta() != null;
    }

    protected abstract String getReportDataSourceType();

    protected abstract String getReportDataSourceTypeCaption();

    /**
     * Combines the subclass's report type id and caption with BROWSE as the query this source
     * offers.
     */
    public OlapReportDataSourceMeta getReportDataSourceMeta() {
        String type = getReportDataSourceType();
        String typeCaption = getReportDataSourceTypeCaption();
        return new OlapReportDataSourceMeta(type, typeCaption, OlapReportQueryMeta.BROWSE);
    }

    public boolean isR() {
        return false;
    }

    public boolean isMongoDB(){
        return false;
    }

    /**
     * Tables are bound to this source and stored; views only go into the transient list. Any other
     * type, including null, throws, and the message names the class or "<null>".
     */
    public void link(IOlapBuilderTabularDataDef dataView) {
        if (dataView instanceof OlapBuilderBaseDataTable) {
            OlapBuilderBaseDataTable table = (OlapBuilderBaseDataTable) dataView;
            table.setDataSource(this);
            addTable(table);
        } else if (dataView instanceof OlapBuilderBaseDataView) {
            OlapBuilderBaseDataView view = (OlapBuilderBaseDataView) dataView;
            transientViews.add(view);
        } else {
            throw new RuntimeException("internal error: inconsistent data view usage (" + (dataView != null ? dataView.getClass() : "<null>") + ")");
        }
    }

    @Nullable
    public File getXmlFile() {
        return this.xmlFile;
    }

    public void setXmlFile(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    /**
     * The cast means only OlapBuilderBaseDataTable instances are accepted; any other
     * implementation fails with ClassCastException before anything is added.
     */
    public void addTable(IOlapBuilderDataTableDef table) {
        this.tables.add((OlapBuilderBaseDataTable) table);
        table.setDataSource(this);
    }

    public void removeAllTable() {
        this.tables.clear();
    }

    /**
     * Matches by reference (==) rather than equals, so an equal but distinct table object is not
     * removed. Null returns false without scanning.
     */
    public boolean removeTable(@Nullable IOlapBuilderDataTableDef table) {
        if (table == null) {
            return false;
        }
        int index = -1;
        for(int idx =0; idx <this.tables.size(); idx++){
            IOlapBuilderDataTableDef<CONNECTION> dataTable = this.tables.get(idx);
            if(dataTable == table){
                index = idx;
                break;
            }
        }
        if(index != -1){
            this.tables.remove(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live backing list, so changes made by callers are visible in this source.
     */
    @Override
    public List<? extends IOlapBuilderDataTableDef<CONNECTION>> getTables() {
        return this.tables;
    }

    /**
     * Replaces the list reference itself; the given list becomes the backing list without being
     * copied.
     */
    public void setTables(List<OlapBuilderBaseDataTable<CONNECTION>> tables) {
        this.tables = tables;
    }

    /**
     * Builds a new list holding only tables flagged as discovered in the underlying store; it
     * feeds getDiscoveredTableNames for the discover wizard step.
     */
    protected List<? extends IOlapBuilderDataTableDef<CONNECTION>> getDiscoveredTables() {
        List<IOlapBuilderDataTableDef<CONNECTION>> dTables = new ArrayList<>();
        for (IOlapBuilderDataTableDef<CONNECTION> table : this.tables) {
            if (table.isDiscoveredInDataSource()) {
                dTables.add(table);
            }
        }
        return dTables;
    }

    protected List<String> getDiscoveredTableNames() {
        List<? extends IOlapBuilderDataTableDef<CONNECTION>> dTables = getDiscoveredTables();
        List<String> names = new ArrayList<>();
        for (IOlapBuilderDataTableDef<CONNECTION> dTable : dTables) {
            names.add(dTable.getName());
        }
        return names;
    }

    @Override
    public List<IOlapBuilderDataViewDef> getTransientViews() {
        return this.transientViews;
    }

    /**
     * Compares file names through isDataTableNameEquals, so the match is case-insensitive unless a
     * subclass overrides that method.
     */
    public boolean containsTableOnFileName(String tableFileName) {
        for (IOlapBuilderDataTableDef<CONNECTION> table : getTables()) {
            if (isDataTableNameEquals(table.getFileName(), tableFileName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Case-insensitive lookup: asking for "SALES" finds a table named "Sales". Contrast
     * getTableByName, which needs an exact match.
     */
    @Nullable
    public IOlapBuilderDataTableDef<CONNECTION> lookupTable(String tableName) {
        for (IOlapBuilderDataTableDef<CONNECTION> table : getTables()) {
            if (isDataTableNameEquals(table.getName(), tableName)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Calls equalsIgnoreCase on the left value, so a null left argument raises
     * NullPointerException; subclasses may override it to change matching for both lookupTable and
     * containsTableOnFileName.
     */
    public boolean isDataTableNameEquals(String left, String right) {
        return left.equalsIgnoreCase(right);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameAndDescription(String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }


    public String getContextVisualId() {
        return this.name;
    }

    /**
     * A new validator instance is built on every call.
     */
    @Override
    public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
        return new OlapBuilderBaseDataSourceValidator();
    }

    protected boolean acceptTableNameForDiscoverTableNames(@Nullable String filter, String tableName) {
        return doAcceptTableNameForDiscoverTableNames(filter, tableName);
    }

    /**
     * An empty filter, as judged by CdStringUtils.isEmpty, accepts every table. Otherwise both
     * strings are upper-cased and a substring test is done; filter "ord" accepts
     * "CUSTOMER_ORDERS".
     */
    protected boolean doAcceptTableNameForDiscoverTableNames(@Nullable String filter, String tableName) {
        if (CdStringUtils.isEmpty(filter)) {
            return true;
        }
        String filterU = filter.toUpperCase();
        String tableNameU = tableName.toUpperCase();
        return tableNameU.contains(filterU);
    }


    public abstract boolean isDiscoverTablesSupported();

    /**
     * The default throws; sources that report discovery support are expected to override this and
     * createEmptyDiscoverTable.
     */
    public List<String> discoverAllTablesNames(CONNECTION openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
        throw new CdProgrammingException("Not supported");
    }


    public OlapBuilderBaseDataTable<CONNECTION> createEmptyDiscoverTable(String tableName) {
        throw new CdProgrammingException("Not supported");
    }

    @Nullable
    public abstract List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes();

    /**
     * Final so the answer always follows getCreatedTableTypes: a null or empty list means no table
     * creation.
     */
    public final boolean isCreateTableSupported() {
        List<Class<? extends IOlapBuilderTabularDataDef>> types = getCreatedTableTypes();
        return types != null && !types.isEmpty();
    }

    /**
     * Default throws; it is reached from the table wizard whenever getCreatedTableTypes lists at
     * least one type, so such subclasses must override it.
     */
    public OlapBuilderBaseDataTable<CONNECTION> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        throw new CdProgrammingException("Not supported");
    }

    /**
     * No-op hook for subclasses.
     */
    public void onUpdated() {
    }


    /**
     * Exact, case-sensitive name match over the stored tables; used to resolve the table for
     * BROWSE report queries.
     */
    @Nullable
    public IOlapBuilderDataTableDef getTableByName(String name) {
        for (OlapBuilderBaseDataTable<CONNECTION> table : this.tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }


    /**
     * Finds the first table whose id equals the given id, or null.
     */
    @Nullable
    public IOlapBuilderDataTableDef getTableById(String id) {
        for (OlapBuilderBaseDataTable<CONNECTION> table : this.tables) {
            if (table.getId().equals(id)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Object.clone gives a field-by-field copy, after which both lists are replaced so the clone
     * never shares the original's list objects. Only requested tables already held by this source
     * are copied in, and contains uses equals. The table objects themselves are shared and still
     * point at this source.
     */
    @Override
    public OlapBuilderBaseDataSource cloneForDimensionBrowsing(Set<IOlapBuilderDataTableDef> tables) {
        try {
            OlapBuilderBaseDataSource clone = (OlapBuilderBaseDataSource) clone();
            clone.tables = new ArrayList<>();
            clone.transientViews = new ArrayList<>();
            if(tables !=null){
                for(IOlapBuilderDataTableDef dataTable : tables){
                    if(dataTable != null){
                        OlapBuilderBaseDataTable dt =(OlapBuilderBaseDataTable) dataTable;
                        if(this.tables.contains(dt)){
                            clone.tables.add(dt);
                        }
                    }
                }
            }
            return clone;
        } catch (CloneNotSupportedException ex) {
            OlapLoggers.BUILDER.error("Dimension browse error", ex);
            throw new RuntimeException("internal error : could not copy the datasource definition");
        }
    }

    @Override
    public boolean acceptCachedTable() {
        return true;
    }


    /**
     * Default reports that nothing was refreshed.
     */
    public boolean refreshCachedEntities(CONNECTION connection) {
        return false;
    }


    /**
     * The BROWSE query resolves an existing table by exact name and fails with TABLE_NOT_FOUND if
     * none exists. Every other query name is passed to the overload below, which subclasses
     * override to build a table for that query.
     */
    public IOlapBuilderDataTableDef<CONNECTION> createTableForExecuteDataSourceQuery(OlapEngineRequestContext requestContext,
                                                                     OlapBuilderConnectionPool connectionPool,
                                                                     OlapBuilderErrorManager errorManager,
                                                                     OlapReportQueryParameters params) {
        String queryName = params.getParam(OlapReportFieldMeta.QUERY_NAME.getName());
        params.getOptionalParam(OlapReportFieldMeta.MAX_ROW_COUNT.getName());
        if (OlapReportQueryMeta.BROWSE.getName().equals(queryName)) {
            String tableName = params.getParam(OlapReportFieldMeta.TABLE_NAME.getName());
            IOlapBuilderDataTableDef<CONNECTION> table = getTableByName(tableName);
            if (table == null) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_NOT_FOUND, tableName);
            }
            return table;
        } else {
            return createTableForExecuteDataSourceQuery(requestContext, connectionPool, errorManager, queryName, params);
        }
    }

    /**
     * Base behavior rejects any non-BROWSE report query, naming the source and the query in the
     * message.
     */
    public IOlapBuilderDataTableDef<CONNECTION> createTableForExecuteDataSourceQuery(OlapEngineRequestContext requestContext,
                                                                                     OlapBuilderConnectionPool connectionPool,
                                                                                     OlapBuilderErrorManager errorManager,
                                                                                     String queryName, OlapReportQueryParameters params) {
        throw new RuntimeException("internal error : Web Reporting query not supported for data source [" + getName() + "] [" + queryName + "]");
    }

    public boolean hasNoTyping() {
        return false;
    }

    /**
     * Requires both sources to have exactly the same runtime class, so subclasses of each other
     * are rejected. Transient views are dropped rather than moved.
     */
    @Override
    public void moveAllTablesTo(IOlapBuilderDataSource targetDS) {
        if (this.getClass() != targetDS.getClass()) {
            throw new RuntimeException("Incompatible Data sources ");
        }
        OlapBuilderBaseDataSource ds = (OlapBuilderBaseDataSource) targetDS;
        this.transientViews.clear();
        // addTable on the target also rebinds each table's data source to the target; the local
        // clear must come after this loop or there would be nothing left to move.
        this.tables.forEach(ds::addTable);
        this.tables.clear();
    }

    /**
     * A non-null list from createUxTypes replaces the default single type entirely; an empty list
     * therefore adds no types at all.
     */
    public void setupUxType(UxBuilderDataSourceTypeGroup group) {
        List<UxBuilderDataSourceType> others = createUxTypes();
        if (others != null) {
            for (UxBuilderDataSourceType other : others) {
                group.add(other);
            }
        } else {
            UxBuilderDataSourceType type = createUxType();
            group.add(type);
        }
    }

    public boolean isIncludeSynonyms() {
        return includeSynonyms;
    }


    /**
     * The runtime class's simple name serves as type id, and it is used both for the UX type and
     * for its create wizard.
     */
    @Nullable
    public String getTypeId() {
        return getClass().getSimpleName();
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    /**
     * The lambda runs each time a wizard is requested, so every wizard gets freshly built steps,
     * including a new empty template data source.
     */
    protected UxBuilderDataSourceType createUxType() {
        // default: use the default wizard with standard steps
        String id = getTypeId();
        return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> {
            return new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps());
        });
    }

    /**
     * Image resource named after the concrete class, such as a SimpleName.svg resolved relative to
     * that class.
     */
    @Nullable
    protected UxImage getUxTypeImage() {
        return new UxImage(getClass(), getClass().getSimpleName() + ".svg");
    }

    /**
     * override this method to create several UX types for one datasource type
     */
    @Nullable
    protected List<UxBuilderDataSourceType> createUxTypes() {
        return null;
    }

    /**
     * The second step shows the template's properties except NAME and DESCRIPTION, which the first
     * step already collects.
     */
    protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
        List<UxBuilderWizardStep> steps = new ArrayList<>();

        steps.add(UxBuilderCreateDataSourceWizardSteps.name());
        steps.add(UxBuilderCreateDataSourceWizardSteps.propsExclude(true, createEmptyDataSource(), NAME, DESCRIPTION));
        return steps;
    }


    /**
     * Instantiates the concrete subclass through its no-argument constructor; setAccessible is
     * needed because that constructor may be protected, as the base one is. Any reflection failure
     * is logged and rethrown unchecked.
     */
    protected OlapBuilderBaseDataSource createEmptyDataSource() {
        try {
            Constructor<? extends OlapBuilderBaseDataSource> ctor = this.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            OlapLoggers.BUILDER.error("datasource setup error", ex);
            throw new RuntimeException("internal error: could not create datasource [" + this.getClass().getSimpleName() + "]", ex);
        }
    }


    /**
     * Counts the table kinds on offer: each creatable type plus one for discovery. For example,
     * discovery plus two creatable types gives 3, so a type-choice step and a "more" placeholder
     * are shown, and validate later replaces them with the chosen kind's steps.
     */
    @Override
    public UxBuilderCreateTypedDataTableWizard setupCreateDataTableWizard() {
        List<UxBuilderWizardStep> steps = new ArrayList<>();

        boolean withDiscoverTables = isDiscoverTablesSupported();
        List<Class<? extends IOlapBuilderTabularDataDef>> createdTableTypes = getCreatedTableTypes();
        int createTableTypesCount = createdTableTypes != null ? createdTableTypes.size() : 0;

        // With exactly one kind, the matching step is added directly; with zero kinds the wizard
        // has no steps.
        final int tableTypesCount = createTableTypesCount + (withDiscoverTables ? 1 : 0);

        if (tableTypesCount > 1) {
            // we need a typing step
            String discoverType = withDiscoverTables ? getDiscoverTableTypeName(this.getClass()) : null;
            List<String> createTypes = new ArrayList<>();

            // createdTableTypes is non-null here: a count above 1 needs at least one creatable
            // type even when discovery adds one.
            for (Class<? extends IOlapBuilderTabularDataDef> createdTableType : createdTableTypes) {
                createTypes.add(getCreateTableTypeName(createdTableType));
            }

            steps.add(UxBuilderCreateDataTableWizardSteps.tableTypes(discoverType, createTypes));
            steps.add(UxBuilderCreateDataTableWizardSteps.more());
        } else if (withDiscoverTables) {
            // discover
            steps.add(UxBuilderCreateDataTableWizardSteps.discoverTables(getName(), getDiscoveredTableNames()));
        } else {
            // create table
            if (createTableTypesCount > 0) {
                // the only table type (or none, not supported)
                Class<IOlapBuilderTabularDataDef> type = (Class) createdTableTypes.get(0);
                OlapBuilderBaseDataTable<CONNECTION> emptyTable = createEmptyCreateTable(type);
                steps.add(UxBuilderCreateDataTableWizardSteps.createTable(getName(), emptyTable));
            }
        }

        return new UxBuilderCreateTypedDataTableWizard(steps) {
            @Override
            public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
                // Reads the type chosen in the first step. This assumes the wizard was built with
                // the type-choice step, which happens only when more than one kind was offered.
                UxBuilderDataSourceTableTypeForm typeFORM = (UxBuilderDataSourceTableTypeForm) this.steps.get(0).getModel();
                String tableType = typeFORM.getTableType();

                List<UxBuilderWizardStep> newSteps = new ArrayList<>();

                // The discover key is rebuilt from the runtime class, so it equals the key offered
                // in the choice step.
                if (tableType.equals(getDiscoverTableTypeName(OlapBuilderBaseDataSource.this.getClass()))) {
                    newSteps.add(UxBuilderCreateDataTableWizardSteps.discoverTables(OlapBuilderBaseDataSource.this.getName(), OlapBuilderBaseDataSource.this.getDiscoveredTableNames()));
                } else {
                    try {

                        // Maps the chosen key back to a class by simple name; a key with no match
                        // is logged and rethrown as an unchecked error.
                        Class<IOlapBuilderTabularDataDef> type = getCreatedTableType(OlapBuilderBaseDataSource.this.getCreatedTableTypes(), tableType);
                        OlapBuilderBaseDataTable<CONNECTION> emptyTable = OlapBuilderBaseDataSource.this.createEmptyCreateTable(type);
                        newSteps.add(UxBuilderCreateDataTableWizardSteps.createTable(OlapBuilderBaseDataSource.this.getName(), emptyTable));

                    } catch (ClassNotFoundException ex) {
                        OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] unexpected data-table type [" + tableType + "]", ex);
                        throw new RuntimeException("unexpected data-table type [" + tableType + "]", ex);
                    }
                }
                return new UxBuilderWizardValidation(activeStep, newSteps);
            }
        };
    }

    /**
     * Builds the discover choice key, for example "tableType.discover.MySource" for a class whose
     * simple name is MySource.
     */
    private static String getDiscoverTableTypeName(Class<? extends OlapBuilderBaseDataSource> ds) {
        return "tableType.discover." + ds.getSimpleName();
    }

    /**
     * Builds the create choice key from the table class's simple name, mirroring the discover key.
     */
    private static String getCreateTableTypeName(Class<? extends IOlapBuilderTabularDataDef> dt) {
        return "tableType.create." + dt.getSimpleName();
    }

    /**
     * Compares each type's simple name with what CdClassUtils.getSimpleName extracts from the key.
     * A null list or no match throws ClassNotFoundException carrying the key.
     */
    private static Class<IOlapBuilderTabularDataDef> getCreatedTableType(@Nullable List<Class<? extends IOlapBuilderTabularDataDef>> types, String createTableType) throws ClassNotFoundException {
        if (types != null) {
            for (Class<? extends IOlapBuilderTabularDataDef> type : types) {
                String typeSN = type.getSimpleName();
                String createTypeSN = CdClassUtils.getSimpleName(createTableType);
                if (typeSN.equals(createTypeSN)) {
                    return (Class) type;
                }
            }
        }
        throw new ClassNotFoundException(createTableType);
    }

    /**
     * Plain accessor for the serialized flag; it is named without the usual "is" prefix.
     */
    public boolean disableReadOnlyMode() {
        return disableReadOnlyMode;
    }
}
