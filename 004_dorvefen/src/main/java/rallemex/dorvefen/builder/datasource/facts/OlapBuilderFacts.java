/*
 * Defines the measure group of a cube, bound to XML by JAXB, holding its identity, naming,
 * partitioning settings and many-to-many links. The links are persisted in m2mLinks as pairs of
 * dimension id and many-to-many facts id, and edited through addM2M, removeM2M and removeLink.
 * solveReference turns those id pairs into OlapBuilderM2MDef objects in m2mDefList and registers
 * each one on its many-to-many facts. Because m2mDefList is rebuilt only there, link edits show up
 * in it only after the next solveReference call.
 */
package rallemex.dorvefen.builder.datasource.facts;

import rallemex.common.bean.IEmptyable;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderManyToManyFacts;
import rallemex.dorvefen.builder.model.validation.OlapBuilderFactValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "defaultFacts")
public class OlapBuilderFacts<T extends IOlapBuilderTabularDataDef>
        extends OlapBuilderBaseFacts<T, IOlapBuilderCubeDef, IOlapBuilderFactsDef>
        implements IEmptyable<OlapBuilderFacts>, IOlapBuilderFactsDef {
    /**
     * Each constant names a bean property by string; MAPPINGS refers to "uxMappings", which has no
     * field and is served by getUxMappings and setUxMappings.
     */
    public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderFacts.class, "uuid");
    /**
     * Overrides the reported type so that editors see this property as an
     * OlapBuilderTabularDataXmlIdentifier.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderFacts.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };
    public static final CdProperty ROW_FACT_AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderFacts.class, "rowFactAggregationType");
    public static final CdProperty UNRESOLVED_ROWS_BEHAVIOR = new CdReadWriteProperty(OlapBuilderFacts.class, "unresolvedRowsBehavior");
    public static final CdProperty CUBE_NAME = new CdReadWriteProperty(OlapBuilderFacts.class, "cubeName");
    public static final CdProperty MEASURE_GROUP_NAME = new CdReadWriteProperty(OlapBuilderFacts.class, "measureGroupName");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderFacts.class, "description");
    public static final CdProperty PARTITIONING_TYPE = new CdReadWriteProperty(OlapBuilderFacts.class, "partitioningType");
    public static final CdProperty PARTITIONING_LEVEL = new CdReadWriteProperty(OlapBuilderFacts.class, "partitioningLevelName");
    public static final CdProperty MEASURES = new CdReadWriteProperty(OlapBuilderFacts.class, "measures");
    public static final CdProperty MAPPINGS = new CdReadWriteProperty(OlapBuilderFacts.class, "uxMappings");

    /**
     * Every new instance gets a random identifier, which the XML attribute overwrites when
     * present.
     */
    @XmlAttribute(name = "uuid", required = true)
    private String uuid = java.util.UUID.randomUUID().toString();
    /**
     * Not written to XML; it is only ever set through setCubeName.
     */
    @XmlTransient
    @Nullable
    private String cubeName;
    @XmlAttribute(name = "measureGroupName")
    private String measureGroupName;
    @XmlAttribute(name = "description", required = false)
    @Nullable
    private String description;
    @XmlAttribute(name = "partitioningLevelName")
    private String partitioningLevelName;
    /**
     * Defaults to NONE when the attribute is absent.
     */
    @XmlAttribute(name = "partitioningType")
    private OlapPartitioningType partitioningType = OlapPartitioningType.NONE;

    /**
     * Persisted link records; these are what solveReference reads.
     */
    @XmlElement
    private final List<OlapBuilderM2MLinkXmlDefinition> m2mLinks = new ArrayList<>();
    /**
     * Derived from m2mLinks and rebuilt on each solveReference.
     */
    @XmlTransient
    private final List<OlapBuilderM2MDef> m2mDefList = new ArrayList<>();
    /**
     * Only partitioningLevelName is persisted; the level object is set from outside through
     * setPartitioningLevel.
     */
    @XmlTransient
    @Nullable
    private OlapLevel partitioningLevel;

    /**
     * Delegates to the two-argument constructor, so a fresh instance has a null data view, no
     * measures and the group name "default" until JAXB fills the fields.
     */
    public OlapBuilderFacts() { // JAXB support
        this(null, new ArrayList<>());
    }

    public OlapBuilderFacts(String measureGroupName,
                            T dataView,
                            List<IOlapBuilderMeasureDef> measures,
                            boolean aggregateDataSourceFacts) {
        super(aggregateDataSourceFacts, measures);
        this.measureGroupName = measureGroupName;
        setDataView(dataView);
    }

    public OlapBuilderFacts(T dataView,
                            List<IOlapBuilderMeasureDef> measures) {
        // Uses the group name "default" and does not aggregate data source facts.
        this("default", dataView, measures, false);
    }

    public OlapBuilderFacts(T facts, IOlapBuilderMeasureDef... measures) {
        this(facts, Arrays.asList(measures));
    }

    public OlapBuilderFacts(String measureGroupName, T facts, IOlapBuilderMeasureDef... measures) {
        this(measureGroupName, facts, Arrays.asList(measures), false);
    }

    public OlapBuilderFacts(String measureGroupName,
                            T facts,
                            List<IOlapBuilderMeasureDef> measures) {
        this(measureGroupName, facts, measures, false);
    }

    @Override
    public void afterUnmarshal() {
        // Makes sure an identifier exists before the base class runs its own post-unmarshal step.
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
        }
        super.afterUnmarshal();
    }

    @Override
    public OlapBuilderFacts setupForEmptyModel() {
        // Clears only the group name, so getName and toString then return null and
        // getContextVisualId falls back to the data table name.
        measureGroupName = null;
        return this;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return getMeasureGroupName();
    }

    @Override
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    public void setMeasureGroupName(String measureGroupName) {
        this.measureGroupName = measureGroupName;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Nullable
    @Override
    public String getCubeName() {
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    @Nullable
    @Override
    public OlapLevel getPartitioningLevel() {
        return partitioningLevel;
    }

    public void setPartitioningLevel(OlapLevel partitionLevel) {
        this.partitioningLevel = partitionLevel;
    }

    @Nullable
    @Override
    public String getPartitioningLevelName() {
        return partitioningLevelName;
    }

    @Override
    public OlapPartitioningType getPartitioningType() {
        return partitioningType;
    }

    @Override
    public List<IOlapBuilderMeasureDef> getMeasures() {
        return getDefinedMeasures();
    }

    @Override
    public IOlapBuilderTableListener createFactBuilder(OlapBuilderContext context,
                                                       OlapRegularCube cube) {
        return new OlapBuilderFactBuilder(context, cube, this);
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver) {
        // Base references are solved first; setLinks below then reads getDimensionMap.
        super.solveReference(referenceSolver);

        // m2mMap groups the linked dimensions by their many-to-many facts, and m2mDimension
        // gathers every dimension linked through any of them.
        Map<IOlapBuilderManyToManyFactsDef, Set<IOlapBuilderDimensionDef>> m2mMap = new HashMap<>();
        Set<IOlapBuilderDimensionDef> m2mDimension = new HashSet<>();

        // Clearing first keeps repeated calls from adding the same definitions twice.
        m2mDefList.clear();
        for (int i = 0, size = m2mLinks.size(); i < size; i++) {
            OlapBuilderM2MLinkXmlDefinition m2mLink = m2mLinks.get(i);
            IOlapBuilderManyToManyFactsDef m2m = referenceSolver.getManyToMany(m2mLink.getManyToManyId());
            IOlapBuilderDimensionDef dimension = referenceSolver.getDimension(m2mLink.getDimensionId());

            // Links whose ids do not resolve are skipped here but stay in m2mLinks.
            if (m2m != null && dimension != null) {
                m2mMap.computeIfAbsent(m2m, t -> new HashSet<>()).add(dimension);
                m2mDimension.add(dimension);
            }
        }

        // Runs only after the loop, because setLinks needs the complete m2mDimension set.
        m2mMap.forEach((k, v) -> setLinks(m2mDimension, k, v));
    }

    @Override
    public List<OlapBuilderM2MDef> getM2mDefList() {
        return m2mDefList;
    }

    /**
     * Key dimensions are those of the many-to-many facts that are not linked to it and are either
     * defined on these facts or linked through some many-to-many. For example, if it has A, B and
     * C, links {A}, these facts define B and C is linked elsewhere, then the keys are {B, C}; if C
     * were linked nowhere, they would be {B}.
     */
    private void setLinks(Set<IOlapBuilderDimensionDef> m2mDimension,
                          IOlapBuilderManyToManyFactsDef m2m,
                          Set<IOlapBuilderDimensionDef> values) {
        Set<IOlapBuilderDimensionDef> m2mDimensions = m2m.getDimensionMap().keySet();
        Set<IOlapBuilderDimensionDef> factsDimensions = getDimensionMap().keySet();
        Set<IOlapBuilderDimensionDef> keys = m2mDimensions.stream()
                .filter(dim -> !values.contains(dim) && (factsDimensions.contains(dim) || m2mDimension.contains(dim)))
                .collect(Collectors.toSet());

        OlapBuilderM2MDef m2mDef = new OlapBuilderM2MDef(m2m, keys, values);
        // Registers the definition on the many-to-many side as well, keyed by these facts.
        m2m.setLinkToFacts(this, m2mDef);
        m2mDefList.add(m2mDef);
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderFactsDef> getValidator() {
        return new OlapBuilderFactValidator();
    }

    public void addM2M4Test(boolean newGeneration,
                            IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> dimension,
                            IOlapBuilderManyToManyFactsDef m2mId) {
        addM2M(newGeneration, dimension, m2mId);
    }

    public void addM2M(boolean newGeneration,
                       IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> dimension,
                       IOlapBuilderManyToManyFactsDef m2mId) {
        // Removes at most one earlier link for this dimension; the loop then sets the flag on
        // every link left with that dimension id, including the one just added.
        removeM2M(dimension.getId());
        m2mLinks.add(new OlapBuilderM2MLinkXmlDefinition(newGeneration, dimension.getId(), m2mId.getId()));
        for (OlapBuilderM2MLinkXmlDefinition m2mLink : m2mLinks) {
            if (m2mLink.getDimensionId().equals(dimension.getId())) {
                m2mLink.setNewGeneration(newGeneration);
            }
        }
    }

    @Override
    public void removeLink(OlapBuilderManyToManyFacts many2many) {
        // Matches are collected first and removed afterwards, so the list is not changed while the
        // for-each loop walks it.
        List<OlapBuilderM2MLinkXmlDefinition> toRemove = new ArrayList<>();
        for (OlapBuilderM2MLinkXmlDefinition link : m2mLinks) {
            if (link.getManyToManyId().equals(many2many.getId())) {
                toRemove.add(link);
            }
        }
        m2mLinks.removeAll(toRemove);
    }

    public void removeM2M(String dimensionId) {
        // Removing through the iterator is allowed during iteration; the loop stops after the
        // first match.
        for (Iterator<OlapBuilderM2MLinkXmlDefinition> i = m2mLinks.iterator(); i.hasNext(); ) {
            if (i.next().getDimensionId().equals(dimensionId)) {
                i.remove();
                break;
            }
        }
    }

    /**
     * Returns the live list, so callers' changes act on the persisted links.
     */
    public List<OlapBuilderM2MLinkXmlDefinition> getM2mLinks() {
        return m2mLinks;
    }

    @Override
    public String getContextVisualId() {
        // Uses the data table name when no group name is set.
        return measureGroupName != null ? measureGroupName : getDataTableName();
    }

    @Override
    public String toString() {
        return measureGroupName;
    }

    @Override
    public boolean definesDimension(IOlapBuilderDimensionDef dimension) {
        // A dimension also counts as defined when a link record names its id, even if that link
        // never resolves.
        return super.definesDimension(dimension) || containsOnM2M(dimension);
    }

    private boolean containsOnM2M(IOlapBuilderDimensionDef dimension) {
        String dimensionId = dimension.getId();
        for (OlapBuilderM2MLinkXmlDefinition mLink : m2mLinks) {
            if (dimensionId.equals(mLink.getDimensionId())) {
                return true;
            }
        }
        return false;
    }

    public OlapBuilderFactsMappings getUxMappings() {
        // Wraps the base class links in a new mappings object on every call; the setter passes
        // mappings.links to the one-argument setLinks of the base class, not the private overload
        // above.
        return new OlapBuilderFactsMappings(getLinks());
    }

    public void setUxMappings(OlapBuilderFactsMappings mappings) {
        setLinks(mappings.links);
    }
}
