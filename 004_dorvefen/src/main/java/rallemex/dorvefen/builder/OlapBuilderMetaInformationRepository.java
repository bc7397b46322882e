package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataTable;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcStatementDataTable;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcUnionDataTable;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderDB2JdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderMySqlJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderOracleJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderPostgresJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderRedshiftJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSqlServerJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSybaseJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderTrinoJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderUrlJdbcDataSource;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderFlatHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.dorvefen.builder.model.impl.view.dump.OlapBuilderDumpDataView;
import java.util.concurrent.CopyOnWriteArrayList;

import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryDataSource;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSnowflakeJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.ux.UxBuilderSqlAnywhereJdbcDataSource;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderCubeBasedSchemaDefFactory;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAttribute;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderManyToManyFacts;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderPerspective;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.OlapBuilderScript;
import rallemex.dorvefen.builder.model.impl.colors.OlapBuilderColors;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderAdvancedDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.dorvefen.builder.model.impl.localization.OlapBuilderLocalization;
import rallemex.dorvefen.builder.model.impl.view.geo.OlapBuilderGeoDataView;
import rallemex.dorvefen.builder.model.impl.view.java.OlapBuilderJavaDataView;
import rallemex.dorvefen.builder.model.impl.view.javasimple.OlapBuilderSimpleJavaDataView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The classes of the schema definitions known by the builder (the classes bound when schema files
 * are read and written); the Java views are only known when activated.
 */
public class OlapBuilderMetaInformationRepository {

    /**
     * These are the built-in definition classes. The array built from them adds the Java view
     * classes (when activated) and then the plugin classes, in that order.
     */
    private static final List<Class<?>> PERSISTENT_CLASSES = Arrays.asList(
            OlapBuilderSchemaDefFactory.class, OlapBuilderCubeBasedSchemaDefFactory.class, OlapBuilderSchema.class, OlapBuilderScript.class,
            OlapBuilderJdbcDataSource.class, UxBuilderSnowflakeJdbcDataSource.class, UxBuilderSqlAnywhereJdbcDataSource.class,
            OlapBuilderDirectoryDataSource.class, OlapBuilderInMemoryDataSource.class,
            OlapBuilderCSVDataTable.class, OlapBuilderMultiFilesCSVDataTable.class, OlapBuilderLineDataTable.class,
            OlapBuilderInMemoryLineDataTable.class, OlapBuilderInMemoryBufferDataTable.class,
            OlapBuilderDataColumn.class, OlapBuilderDataColumnRef.class,
            OlapBuilderMultiLevelDimension.class, OlapBuilderAdvancedDimension.class, OlapBuilderStatisticalDimension.class,
            OlapBuilderMultiLevelHierarchy.class, OlapBuilderParentChildHierarchy.class, OlapBuilderStatsHierarchy.class,
            OlapBuilderHierarchyLevel.class, OlapBuilderProperty.class, OlapBuilderAttribute.class,
            OlapBuilderCube.class, OlapBuilderFacts.class, OlapBuilderManyToManyFacts.class, OlapBuilderMeasure.class, OlapBuilderDataViewLinks.class,
            OlapBuilderPerspective.class, OlapBuilderLocalization.class, OlapBuilderColors.class,
            OlapBuilderGeoDataView.class, OlapBuilderDumpDataView.class,
            OlapBuilderJdbcDataTable.class, OlapBuilderJdbcStatementDataTable.class, OlapBuilderJdbcUnionDataTable.class,
            UxBuilderDB2JdbcDataSource.class, UxBuilderMySqlJdbcDataSource.class, UxBuilderOracleJdbcDataSource.class,
            UxBuilderPostgresJdbcDataSource.class, UxBuilderRedshiftJdbcDataSource.class, UxBuilderSqlServerJdbcDataSource.class,
            UxBuilderSybaseJdbcDataSource.class, UxBuilderTrinoJdbcDataSource.class, UxBuilderUrlJdbcDataSource.class,
            OlapBuilderTimeWizardDimension.class, OlapBuilderTimeWizardHierarchy.class, OlapBuilderFlatHierarchy.class);

    /**
     * Added to the persistent classes only when javaViewsActivated is true.
     */
    private static final List<Class<?>> JAVA_VIEW_CLASSES = Arrays.asList(OlapBuilderJavaDataView.class, OlapBuilderSimpleJavaDataView.class);

    /**
     * Fixed at construction. The no-argument constructor activates the Java views.
     */
    private final boolean javaViewsActivated;

    /**
     * The classes of the builder plugins (data sources, tables...) loaded from the configuration.
     */
    private final List<Class<?>> pluginClasses = new CopyOnWriteArrayList<>();

    /**
     * Holds the cached result of getPersistentClasses, and null means it must be rebuilt. It is
     * volatile so an array built or reset by one thread is seen by others without locking.
     */
    @Nullable
    private volatile Class<?>[] persistentClasses;

    public OlapBuilderMetaInformationRepository() {
        this(true);
    }

    public OlapBuilderMetaInformationRepository(boolean javaViewsActivated) {
        this.javaViewsActivated = javaViewsActivated;
    }

    public Class<?>[] getPersistentClasses() {
        // The field is read once into a local, because another thread may reset it to null between
        // the check and the return.
        Class<?>[] classes = persistentClasses;
        // This is not synchronized, so concurrent callers may each build an array. They all build
        // it from the same lists.
        if (classes == null) {
            List<Class<?>> all = new ArrayList<>(PERSISTENT_CLASSES);
            if (javaViewsActivated) {
                all.addAll(JAVA_VIEW_CLASSES);
            }
            all.addAll(pluginClasses);
            // Every caller gets this same array instance until the next reset.
            classes = all.toArray(new Class<?>[0]);
            persistentClasses = classes;
        }
        return classes;
    }

    /**
     * The classes are computed once all the plugins are loaded.
     */
    public void onAllPluginsLoaded() {
        // Resetting first makes the array include every plugin added so far. Building right away
        // means it is ready before the first request.
        reset();
        getPersistentClasses();
    }

    public void addPluginClass(Class<?> pluginClass) {
        // A class already present is not added twice. The cache is reset either way.
        if (!pluginClasses.contains(pluginClass)) {
            pluginClasses.add(pluginClass);
        }
        // Dropping the cached array makes the next getPersistentClasses include the new class.
        reset();
    }

    public void reset() {
        persistentClasses = null;
    }
}
