/*
 * Describes a multi-level dimension that is read from and written to XML as a multiLevelDimension
 * element, whose attributes configure hierarchies generated at build time. The only hierarchy kind
 * it offers is OlapBuilderMultiLevelHierarchy, which it also uses for empty hierarchies and checks
 * with a matching validator. When a builder is requested, the superclass builder is extended with
 * an OlapBuilderDynamicHierarchies instance made from the stored attribute values, so these values
 * must be set before createBuilder runs. The static CdProperty constants name the same attributes
 * for property-based access.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.validation.OlapBuilderMultiLevelDimensionValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name="multiLevelDimension")
public class OlapBuilderMultiLevelDimension extends OlapBuilderTabularDataBasedDimension<OlapBuilderMultiLevelHierarchy>
{
	/**
	 * The static block assigns the blank final constants declared below it, which Java allows by
	 * simple name before the declaration; each constant pairs this class with a property name
	 * string.
	 */
	static
	{
		Class<OlapBuilderMultiLevelDimension> clazz = OlapBuilderMultiLevelDimension.class;
    
    INCLUDE_USED_COLUMN = new CdReadWriteProperty(clazz, "includeUsedColumn");
    DYN_HIER_IS_COLUMN = new CdReadWriteProperty(clazz, "dynHierIsColumn");
    DYN_HIER_NAME = new CdReadWriteProperty(clazz, "dynHierName");
    DYN_HIER_CAPTION = new CdReadWriteProperty(clazz, "dynHierCaption");
    DYN_HIER_LEVEL_NAME = new CdReadWriteProperty(clazz, "dynHierLevelName");
    DYN_HIER_IS_KEY = new CdReadWriteProperty(clazz, "dynHierIsKey");
    DYN_HIER_IS_ORDER = new CdReadWriteProperty(clazz, "dynHierIsOrder");
    DYN_HIER_ALLMEMBER = new CdReadWriteProperty(clazz, "dynHierAllMember");
    DYN_HIER_IS_PROPERTY = new CdReadWriteProperty(clazz, "dynHierIsProperty");
    DYN_HIER_IS_ATTRIBUTE = new CdReadWriteProperty(clazz, "dynHierIsAttribute");
    DYN_FOLDER = new CdReadWriteProperty(clazz, "dynFolder");
    DYN_MISSING_ATTRIBUTE_NAME = new CdReadWriteProperty(clazz, "dynMissingAttributeName");
    IS_PARENT_CHILD_HIERARCHY = new CdReadWriteProperty(clazz, "isParentChildHierarchy");
    // The property name string keeps the spelling of the field parenChildIsIdCol.
    PARENT_CHILD_IS_ID_COL = new CdReadWriteProperty(clazz, "parenChildIsIdCol");
    PARENT_CHILD_IS_KEY_COL = new CdReadWriteProperty(clazz, "parentChildIsKeyCol");
    PARENT_CHILD_IS_PARENT_ID_COL = new CdReadWriteProperty(clazz, "parentChildIsParentIdCol");
    DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD = new CdReadWriteProperty(clazz, "dynAddAllMemberToParentChild");
  }

	/**
	 * These are set once by the static initializer above and shared by all instances.
	 */
	public static final CdProperty INCLUDE_USED_COLUMN;
	public static final CdProperty DYN_HIER_IS_COLUMN;
	public static final CdProperty DYN_HIER_NAME;
	public static final CdProperty DYN_HIER_CAPTION;
	public static final CdProperty DYN_HIER_LEVEL_NAME;
	public static final CdProperty DYN_HIER_IS_KEY;
	public static final CdProperty DYN_HIER_IS_ORDER;
	public static final CdProperty DYN_HIER_ALLMEMBER;
	public static final CdProperty DYN_HIER_IS_PROPERTY;
	public static final CdProperty DYN_HIER_IS_ATTRIBUTE;
	public static final CdProperty DYN_FOLDER;
	public static final CdProperty DYN_MISSING_ATTRIBUTE_NAME;
	public static final CdProperty IS_PARENT_CHILD_HIERARCHY;
	public static final CdProperty PARENT_CHILD_IS_ID_COL;
	public static final CdProperty PARENT_CHILD_IS_KEY_COL;
	public static final CdProperty PARENT_CHILD_IS_PARENT_ID_COL;
	public static final CdProperty DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD;
	
	/**
	 * JAXB fills these fields from the attributes of the same names; an absent attribute leaves
	 * null, or false for includeUsedColumn.
	 */
	@XmlAttribute(name="includeUsedColumn")
	private boolean includeUsedColumn;
	
	@XmlAttribute(name="dynHierIsColumn")
	private String dynHierIsColumn;

	@XmlAttribute(name="dynHierIsProperty")
	private String dynHierIsProperty;

	@XmlAttribute(name="dynHierIsAttribute")
	private String dynHierIsAttribute;

	@XmlAttribute(name="dynHierName")
	private String dynHierName;

	@XmlAttribute(name="dynHierCaption")
	private String dynHierCaption;

	@XmlAttribute(name="dynHierLevelName")
	private String dynHierLevelName;

	@XmlAttribute(name="dynHierIsKey")
	private String dynHierIsKey;

	@XmlAttribute(name="dynHierIsOrder")
	private String dynHierIsOrder;

	/**
	 * The initializer runs at construction, so JAXB keeps this default when the XML has no
	 * dynHierAllMember attribute and replaces it when the attribute is present.
	 */
	@XmlAttribute(name="dynHierAllMember")
	private String dynHierAllMember = "All $HierarchyName";

	@XmlAttribute(name="dynFolder")
	private String dynFolder;

	@XmlAttribute(name="dynMissingAttributeName")
	private String dynMissingAttributeName;
	
	@XmlAttribute(name="isParentChildHierarchy")
	private String isParentChildHierarchy;
  
	@XmlAttribute(name="parenChildIsIdCol")
	private String parenChildIsIdCol;

	/**
	 * The XML attribute is dynHierIsKeyCol, while the CdProperty uses parentChildIsKeyCol, so XML
	 * files must use dynHierIsKeyCol to set this field.
	 */
	@XmlAttribute(name="dynHierIsKeyCol")
	private String parentChildIsKeyCol;
  
	@XmlAttribute(name="parentChildIsParentIdCol")
	private String parentChildIsParentIdCol;

	@XmlAttribute(name="dynAddAllMemberToParentChild")
	private String dynAddAllMemberToParentChild;
	
	/**
	 * JAXB needs a no-argument constructor to create instances when unmarshalling.
	 */
	public OlapBuilderMultiLevelDimension()
	{
	}

	/**
	 * Returns a list holding only the multi-level hierarchy class as the hierarchy kind this
	 * dimension offers.
	 */
	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies()
	{
		return new CdSingleItemList<>(OlapBuilderMultiLevelHierarchy.class);
	}
	
  /**
   * Builds the superclass builder first, then attaches the dynamic hierarchy configuration; the
   * cast throws ClassCastException if the superclass returns another builder type.
   */
  @Override
  public OlapBuilderDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension)
  {
    OlapBuilderDimensionBuilder builder = (OlapBuilderDimensionBuilder)super.createBuilder(context, olapDimension);
    // Arguments after olapDimension are passed by position and most are Strings, so reordering
    // them still compiles but feeds values into the wrong parameters; note that
    // parentChildIsKeyCol comes before parenChildIsIdCol.
    OlapBuilderDynamicHierarchies dynBuilder = OlapBuilderDynamicHierarchies.build(olapDimension, 
                                                                                   includeUsedColumn,
                                                                                   dynHierIsColumn, 
                                                                                   dynHierIsAttribute, 
                                                                                   dynHierIsProperty, 
                                                                                   dynHierName, 
                                                                                   dynHierCaption, 
                                                                                   dynHierLevelName,
                                                                                   dynHierIsKey, 
                                                                                   dynHierIsOrder,
                                                                                   dynHierAllMember, 
                                                                                   dynFolder, 
                                                                                   dynMissingAttributeName, 
                                                                                   isParentChildHierarchy, 
                                                                                   parentChildIsKeyCol,
                                                                                   parenChildIsIdCol, 
                                                                                   parentChildIsParentIdCol, 
                                                                                   dynAddAllMemberToParentChild);
    // The dynamic builder is attached only after super.createBuilder returns, so the superclass
    // builds without it.
    builder.setDynamicBuilder(dynBuilder);
    return builder;
  }
  
  /**
   * Returns a fresh hierarchy of the single kind listed by getPotentialHierarchies.
   */
  @Override
  public IOlapBuilderHierarchyDef createEmptyHierarchy()
  {
    return new OlapBuilderMultiLevelHierarchy();
  }
  
  /**
   * A new validator is created on each call; none is cached.
   */
  @Override
  public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<OlapBuilderMultiLevelHierarchy>> getValidator()
  {
    return new OlapBuilderMultiLevelDimensionValidator<>();
  }

	/**
	 * Only some of the dynamic hierarchy attributes have getters; the others are read only by
	 * createBuilder in this class.
	 */
	public String getDynHierIsColumn()
	{
		return dynHierIsColumn;
	}

	public String getDynHierName()
	{
		return dynHierName;
	}

	public String getDynHierLevelName()
	{
		return dynHierLevelName;
	}

	public String getDynHierIsKey()
	{
		return dynHierIsKey;
	}

	public String getDynHierIsOrder()
	{
		return dynHierIsOrder;
	}

	public String getDynHierAllMember()
	{
		return dynHierAllMember;
	}
}
