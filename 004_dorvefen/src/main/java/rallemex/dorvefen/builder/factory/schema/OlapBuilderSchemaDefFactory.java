package rallemex.dorvefen.builder.factory.schema;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.type.BackupType;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.NonEmptyCachePersistency;
import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.builder.type.NonEmptyCacheType;
import rallemex.dorvefen.builder.type.SchemaGarbageCollectorType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The root of a schema file: the schema definition and its options. The definition is returned
 * with its references (tables, columns, dimensions...) resolved.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemaFactory")
public class OlapBuilderSchemaDefFactory implements IOlapBuilderSchemaDefFactory {

    /**
     * Every getter below reads through this field, so it must be set before any of them is called.
     */
    @XmlElement(name = "schemaDefinition", required = true)
    private OlapBuilderSchema schemaDefinition;

    /**
     * Not written to XML; the caller sets it after reading.
     */
    @XmlTransient
    @Nullable
    private File xmlFile;
    /**
     * Not written to XML and never read in this class; it is only kept from setXmlDefinition.
     */
    @XmlTransient
    @Nullable
    private String xmlDefinition;
    /**
     * Not persisted, so each instance read from XML solves its references again on first use.
     */
    @XmlTransient
    private boolean referencesSolved;

    /**
     * No-argument constructor used by JAXB when reading; the definition is then set from the
     * schemaDefinition element.
     */
    public OlapBuilderSchemaDefFactory() {
    }

    public OlapBuilderSchemaDefFactory(OlapBuilderSchema schemaDefinition) {
        this.schemaDefinition = schemaDefinition;
    }

    @Override
    public boolean isCubeBased() {
        return false;
    }

    @Override
    public String getName() {
        return schemaDefinition.getName();
    }

    @Override
    public String getSchemaName() {
        return schemaDefinition.getName();
    }

    @Override
    public String getSchemaDescription() {
        return schemaDefinition.getDescription();
    }

    @Override
    public String getSchemaGroup() {
        return schemaDefinition.getGroup();
    }

    /**
     * The schema name also serves as the visual id of the context.
     */
    @Override
    public String getContextVisualId() {
        return getSchemaName();
    }

    @Override
    @Nullable
    public File getXmlFile() {
        return xmlFile;
    }

    @Override
    public void setXmlFile(@Nullable File xmlFile) {
        this.xmlFile = xmlFile;
    }

    @Override
    public void setXmlDefinition(String xmlDefinition) {
        this.xmlDefinition = xmlDefinition;
    }

    @Override
    public boolean isLoadOnStartup() {
        return schemaDefinition.isLoadOnStartup();
    }

    @Override
    public boolean incrementalLoadActive() {
        return schemaDefinition.activateIncrementalLoad();
    }

    @Override
    public boolean isAcceptSpaceAsMemberName() {
        return schemaDefinition.acceptSpaceAsMemberName();
    }

    @Override
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        return schemaDefinition.membersUpperLowerCaseStrategy();
    }

    @Override
    public DistinctCountOptimType getDistinctCountOptim() {
        return schemaDefinition.getDistinctCountOptim();
    }

    @Override
    public OlapBuilderSchema getSchemaDefinition() {
        return schemaDefinition;
    }

    /**
     * The definition with its references resolved (done once).
     */
    @Override
    public synchronized IOlapBuilderSchemaDef createSchemaDefinition(OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager)
            throws OlapBuilderErrorException {
        // Synchronized so that concurrent callers do not solve the references of the same
        // definition twice.
        if (!referencesSolved) {
            // Without a manager, a fresh one is used; its errors then only show through
            // referencesSolved staying false.
            OlapBuilderErrorManager manager = errorManager != null ? errorManager : new OlapBuilderErrorManager(true);
            OlapBuilderReferenceSolver referenceSolver = OlapBuilderSchemaMain.createReferenceSolver(manager, schemaDefinition);
            OlapBuilderSchemaMain.solveReferences(manager, schemaDefinition, referenceSolver);
            // Set only when no error was reported, so a failed solve is retried on the next call.
            // The definition is returned either way.
            referencesSolved = !manager.hasErrors();
        }
        return schemaDefinition;
    }

    @Override
    public boolean useUnknownMembersInFacts() {
        return schemaDefinition.useUnknownMembersInFacts_();
    }

    @Override
    public boolean useFactPartitioning() {
        return schemaDefinition.useFactPartitioning();
    }

    @Override
    public SchemaGarbageCollectorType callGarbageCollector() {
        SchemaGarbageCollectorType type = schemaDefinition.callGarbageCollector_();
        // An option absent from the file reads as null; it is mapped to a default so callers never
        // get null.
        return type == null ? SchemaGarbageCollectorType.NONE : type;
    }

    @Override
    public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck() {
        MemberPropertyConsistencyCheckType type = schemaDefinition.memberPropertyConsistencyCheck_();
        return type == null ? MemberPropertyConsistencyCheckType.NONE : type;
    }

    @Override
    public NonEmptyCachePolicy nonEmptyCachePolicy() {
        NonEmptyCachePolicy policy = schemaDefinition.nonEmptyCachePolicy_();
        return policy == null ? NonEmptyCachePolicy.NONE : policy;
    }

    @Override
    public NonEmptyCacheType nonEmptyCacheType() {
        NonEmptyCacheType type = schemaDefinition.nonEmptyCacheType_();
        // The default here is MEMORY, unlike the NONE defaults of the other options.
        return type == null ? NonEmptyCacheType.MEMORY : type;
    }

    @Override
    public NonEmptyCachePersistency nonEmptyCachePersistency() {
        NonEmptyCachePersistency persistency = schemaDefinition.nonEmptyCachePersistency_();
        return persistency == null ? NonEmptyCachePersistency.NONE : persistency;
    }

    @Override
    public BackupType backup() {
        BackupType backup = schemaDefinition.backup_();
        return backup == null ? BackupType.NONE : backup;
    }

    @Override
    public boolean disableAutoAttributes() {
        return schemaDefinition.disableAutoAttributes();
    }

    @Override
    public OlapBuilderStoragePolicy getStoragePolicy() {
        return schemaDefinition.getStoragePolicy();
    }

    @Override
    public boolean isCacheTable() {
        return schemaDefinition.isCacheTable();
    }

    @Override
    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
        OlapBuilderHierarchyUniqueNameStyle style = schemaDefinition.hierarchyUniqueNameStyle_();
        // When no style is given, IncludeDimensionName is used.
        return style == null ? OlapBuilderHierarchyUniqueNameStyle.IncludeDimensionName : style;
    }

    @Override
    @Nullable
    public Locale getLocaleForStringCompare() {
        return schemaDefinition.getLocaleForStringCompare();
    }

    @Override
    @Nullable
    public Locale getSchemaLocalizationFallbackLocale() {
        return schemaDefinition.getSchemaLocalizationFallbackLocale();
    }

    @Override
    public boolean enableReverseLink() {
        // The definition may hold null for this option; Boolean.TRUE.equals maps null to false.
        return Boolean.TRUE.equals(schemaDefinition.enableReverseLink());
    }
}
