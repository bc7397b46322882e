/*
 * Defines a parent-child hierarchy from four data columns: node id, parent node id, member key and
 * member name, plus optional member properties. Each column is held twice: as an XML-bound
 * OlapBuilderDataColumnRef and as a transient resolved column definition. The full constructor
 * fills both forms, but after unmarshalling only the refs exist until solveReference looks the
 * columns up in a data view. An All member exists when the first level is flagged as All or an
 * added All member name is non-empty. At build time a parent-child builder is created, and
 * getPropertiesForBuilder appends a ranking property when an order-members column is set.
 */
package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderParentChildHierarchyBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapParentChildHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.validation.OlapBuilderParentChildHierarchyValidator;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "parentChildHierarchy")
public class OlapBuilderParentChildHierarchy extends OlapBuilderCommonExHierarchy implements IOlapParentChildHierarchyDef {

    //----------------------------------------------
    // Properties
    //----------------------------------------------

    public static final CdProperty ADD_ALL_MEMBER = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "addAllMemberName");
    public static final CdProperty FIRST_LEVEL_ALL = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "firstLevelAll", false);
    public static final CdProperty MEMBER_KEY = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "cmemberKeyRef");
    public static final CdProperty MEMBER_NAME = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "cmemberNameRef");
    public static final CdProperty NODE_ID = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "nodeIdRef");
    public static final CdProperty PARENT_NODE_ID = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "parentNodeIdRef");

    public static final CdProperty MEMBER_PROPS = new CdReadWriteProperty(OlapBuilderParentChildHierarchy.class, "properties");

    //----------------------------------------------
    // Fields
    //----------------------------------------------

    @XmlElement(required = true)
    private OlapBuilderDataColumnRef cmemberNameRef;
    @XmlElement(required = true)
    private OlapBuilderDataColumnRef cmemberKeyRef;
    @XmlElement(required = true)
    private OlapBuilderDataColumnRef nodeIdRef;
    @XmlElement(required = true)
    private OlapBuilderDataColumnRef parentNodeIdRef;
    /**
     * Boxed so that an absent XML element stays null; isFirstLevelAll reads null as false.
     */
    @XmlElement
    private Boolean firstLevelAll;
    /**
     * A non-empty value here enables the All member on its own, without firstLevelAll.
     */
    @XmlElement
    private String addAllMemberName;
    @XmlElementRefs(@XmlElementRef(type = OlapBuilderProperty.class))
    private List<IOlapBuilderPropertyDef> properties;

    /**
     * The resolved columns are not serialized, so they are null after unmarshalling until
     * solveReference runs.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef cmemberName;
    @XmlTransient
    private IOlapBuilderDataColumnDef cmemberKey;
    @XmlTransient
    private IOlapBuilderDataColumnDef nodeId;
    @XmlTransient
    private IOlapBuilderDataColumnDef parentNodeId;

    //----------------------------------------------
    // Constructors
    //----------------------------------------------

    public OlapBuilderParentChildHierarchy() {
    }

    public OlapBuilderParentChildHierarchy(
            String name, boolean isDefault,
            IOlapBuilderDataColumnDef cId,
            IOlapBuilderDataColumnDef cParentId,
            IOlapBuilderDataColumnDef cmemberKey,
            IOlapBuilderDataColumnDef cmemberName,
            IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefault, levels);
        nodeId = cId;
        parentNodeId = cParentId;
        this.cmemberKey = cmemberKey;
        this.cmemberName = cmemberName;

        // Converts each column to a ref so the hierarchy serializes the same way as one read from
        // XML.
        nodeIdRef = OlapBuilderDataColumnRef.asRef(cId);
        parentNodeIdRef = OlapBuilderDataColumnRef.asRef(cParentId);
        cmemberKeyRef = OlapBuilderDataColumnRef.asRef(cmemberKey);
        cmemberNameRef = OlapBuilderDataColumnRef.asRef(cmemberName);
    }

    //----------------------------------------------
    // Methods
    //----------------------------------------------

    @Override
    public boolean isParentChild() {
        return true;
    }

    @Override
    public IOlapBuilderDataColumnDef getId() {
        return nodeId;
    }

    @Override
    public IOlapBuilderDataColumnDef getParentId() {
        return parentNodeId;
    }

    @Override
    public IOlapBuilderDataColumnDef getMemberName() {
        return cmemberName;
    }

    @Override
    public OlapBuilderDataColumnRef getMemberKeyColumnRef() {
        // Falls back to the node id when no member key is given. For example, XML with only
        // nodeIdRef "id" yields the "id" ref here.
        return cmemberKeyRef == null ? nodeIdRef : cmemberKeyRef;
    }

    @Override
    public IOlapBuilderDataColumnDef getMemberKey() {
        // The same fallback as the ref getter, applied to the resolved columns.
        return cmemberKey == null ? getId() : cmemberKey;
    }

    @Override
    public boolean hasAll() {
        // For example, a null flag with a name of "All" gives true, while a null flag with an
        // empty name gives false.
        return CdStringUtils.isNotEmpty(addAllMemberName) || isFirstLevelAll();
    }

    //----------------------------------------------
    // (_) All level
    //----------------------------------------------

    @Override
    public boolean isFirstLevelAll() {
        // A null flag, meaning the element was absent from XML, counts as false.
        return firstLevelAll == null ? false : firstLevelAll;
    }

    public void setFirstLevelIsAll() {
        firstLevelAll = true;
    }

    @Override
    public String addAllMemberName() {
        return addAllMemberName;
    }

    @Override
    public void setAllMemberNameForDynHier(String allMemberName) {
        super.setAllMemberNameForDynHier(allMemberName);

        // When the first level already acts as All, the dynamic name is passed to the base only,
        // and addAllMemberName keeps its value.
        if (!isFirstLevelAll()) {
            addAllMemberName = allMemberName;
        }
    }

    //----------------------------------------------
    // (_) Validation
    //----------------------------------------------

    @Override
    public OlapBuilderParentChildHierarchyValidator getValidator() {
        // Each call returns a new validator instance.
        return new OlapBuilderParentChildHierarchyValidator();
    }

    @Override
    public IOlapBuilderDimensionListener createBuilder(
            OlapBuilderContext context,
            OlapDimension dimension) {
        return new OlapBuilderParentChildHierarchyBuilder(context, dimension, this);
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // Reads cmemberKeyRef directly, without the node id fallback. With no member key ref, the
        // list is empty.
        List<OlapBuilderDataColumnRef> columns = new ArrayList<>();

        CdCollections.addIfNotNull(columns, cmemberKeyRef);

        return columns;
    }

    @Override
    public void solveReference(
            OlapBuilderReferenceSolver referenceSolver,
            IOlapBuilderTabularDataDef dataView) {
        // The base references are resolved first; then each ref is looked up in the same data
        // view.
        super.solveReference(referenceSolver, dataView);

        // Overwrites any columns set by the constructor with the ones found in dataView.
        nodeId = referenceSolver.getColumn(dataView, nodeIdRef);
        parentNodeId = referenceSolver.getColumn(dataView, parentNodeIdRef);

        cmemberKey = referenceSolver.getColumn(dataView, cmemberKeyRef);
        cmemberName = referenceSolver.getColumn(dataView, cmemberNameRef);

        // Properties are optional, so resolving them is skipped when none were ever added or read.
        if (properties != null) {
            for (IOlapBuilderPropertyDef property : properties) {
                referenceSolver.solveReference(property, dataView);
            }
        }
    }

    //----------------------------------------------
    // (_) Levels
    //----------------------------------------------

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        // Always false: levels are never reordered for this hierarchy type.
        return false;
    }

    //----------------------------------------------
    // (_) Properties
    //----------------------------------------------

    @Override
    public List<IOlapBuilderPropertyDef> getProperties() {
        // Returns an immutable empty list when no properties exist. Mutations must go through
        // addProperty and removeProperty.
        return properties == null ? Collections.<IOlapBuilderPropertyDef>emptyList() : properties;
    }

    @Override
    public boolean orderProperties(List<String> orderedNames) {
        return OlapBuilderNamedDefinitionHelper.order(properties, orderedNames);
    }

    public void addProperty(IOlapBuilderPropertyDef prop) {
        // The list is created lazily on the first add.
        if (properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(prop);
    }

    public boolean removeProperty(IOlapBuilderPropertyDef property) {
        // Returns false when no list exists yet, so nothing could have been removed.
        return properties != null && properties.remove(property);
    }

    @Override
    public final List<IOlapBuilderPropertyDef> getPropertiesForBuilder(String levelName) {
        List<IOlapBuilderPropertyDef> properties = getProperties();

        properties = properties == null ? Collections.<IOlapBuilderPropertyDef>emptyList() : properties;

        // The order-members column comes from the base class.
        IOlapBuilderDataColumnDef orderMembersColumn = getOrderMembersColumn();

        if (orderMembersColumn != null) {
            // Copies the list first so that adding the ranking property never alters the stored
            // properties. The added property goes last and is named IcMemberRanking.
            properties = new ArrayList<>(properties);
            properties.add(new OlapBuilderProperty(
                    "IcMemberRanking",
                    orderMembersColumn));
        }

        // The caller receives a read-only view.
        return Collections.unmodifiableList(properties);
    }
}
