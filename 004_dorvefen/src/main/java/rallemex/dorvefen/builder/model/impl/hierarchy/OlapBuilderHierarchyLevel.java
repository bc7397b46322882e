/*
 * Defines one level of a hierarchy in the OLAP model builder, and maps it to and from XML with
 * JAXB field access. Each column is held twice: as serializable references (keyColsRef,
 * nameColRef, orderMembersColumnRef) and as resolved definitions (keyCols, nameCol,
 * orderMembersColumn). After unmarshalling, solveReference fills the resolved side from a data
 * view. Constructors that take column definitions derive the references themselves, so a level
 * built in code marshals its columns. When no key columns are set, readers fall back to the name
 * column, and ordering by a column adds a synthetic "IcMemberRanking" property.
 */
package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAttribute;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.validation.OlapBuilderHierarchyLevelValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.enums.OlapMemberNotKeyOrder;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "level")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderHierarchyLevel
    implements IOlapBuilderHierarchyLevelDef, IOlapBuilderJaxbListener {
  /**
   * Each string is the name of a field declared below, for example KEY_COLS names keyColsRef
   * rather than the resolved keyCols, and MEMBER_PROPS names properties.
   */
  public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "uuid");
  public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "name");
  public static final CdProperty KEY_COLS = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "keyColsRef");
  public static final CdProperty NAME_COL = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "nameColRef");
  public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "orderMembersColumnRef");
  public static final CdProperty ORDER_MEMBERSBY_TYPE = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "orderMembersByType");
  public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "orderKind");
  public static final CdProperty ORDER_NOKEY = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "orderNoKey");
  public static final CdProperty LEVEL_TYPE = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "levelType");
  public static final CdProperty NAME_UNIQUE_IN_LEVEL = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "nameUniqueInLevel");
  public static final CdProperty NAME_UNIQUE_IN_PARENT = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "nameUniqueInParent");
  public static final CdProperty KEY_UNIQUE_IN_LEVEL = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class, "keyUniqueInLevel");
  public static final CdProperty IGNORE_NAME_COLLISION = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "ignoreNameCollision");
  public static final CdProperty MEMBER_PROPS = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "properties");
  public static final CdProperty MEMBER_ATTRIBUTES = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "attributes");
  public static final CdProperty ATTRIBUTE_NAME_IF_NULL = new CdReadWriteProperty(OlapBuilderHierarchyLevel.class,
      "attributeNameIfNull");

  /**
   * Every new instance starts with a fresh random uuid, and afterUnmarshal covers the case where
   * reading XML leaves it null.
   */
  @XmlAttribute(name = "uuid", required = true)
  private String uuid = java.util.UUID.randomUUID().toString();
  @XmlAttribute(required = true)
  private String name;
  @XmlElementRefs(@XmlElementRef(type = OlapBuilderProperty.class))
  private List<IOlapBuilderPropertyDef> properties;
  @XmlAttribute(name = "ignoreNameCollision", required = true)
  private boolean ignoreNameCollision = false;
  /**
   * Only these references are written to XML. The resolved keyCols list is transient and is
   * rebuilt from them by solveReference.
   */
  @XmlElementRefs(@XmlElementRef)
  private List<OlapBuilderDataColumnRef> keyColsRef;
  @XmlElement(name = "nameCol")
  private OlapBuilderDataColumnRef nameColRef;

  /**
   * Defaults to NONE. The time-wizard constructor forces BY_KEY, and solveReference builds the
   * ranking property only for BY_COLUMN.
   */
  @XmlElement(name = "orderType", required = true)
  private OlapMemberOrderByType orderMembersByType = OlapMemberOrderByType.NONE;
  @XmlElement(name = "orderKind")
  private OlapMemberOrderKind orderKind;
  @XmlElement(name = "orderNoKey")
  private OlapMemberNotKeyOrder orderNoKey;
  @XmlElement(name = "orderColumn")
  @Nullable
  private OlapBuilderDataColumnRef orderMembersColumnRef;

  @XmlAttribute
  @Nullable
  private OlapLevelType levelType;

  /**
   * These true defaults survive only through the no-arg constructor, which JAXB uses. Every other
   * constructor passes its own values, mostly false, while nameUniqueInParent keeps false.
   */
  @XmlAttribute(name = "nameUnique", required = true)
  private boolean nameUniqueInLevel = true;

  @XmlAttribute(name = "nameUniqueInParent", required = true)
  private boolean nameUniqueInParent = false;

  @XmlAttribute(name = "keyUnique", required = true)
  private boolean keyUniqueInLevel = true;

  @XmlAttribute(name = "attributeNameIfNull")
  private String attributeNameIfNull;

  @XmlElementRefs(@XmlElementRef(type = OlapBuilderAttribute.class))
  private List<IOlapBuilderAttributeDef> attributes;

  /**
   * The resolved columns are never written to XML. They come from the constructors, from the
   * setters, or from solveReference.
   */
  @XmlTransient
  private IOlapBuilderDataColumnDef nameCol;
  @XmlTransient
  private List<IOlapBuilderDataColumnDef> keyCols;

  @XmlTransient
  @Nullable
  private IOlapBuilderDataColumnDef orderMembersColumn;

  /**
   * Only setOrderMembersColumn and solveReference build this property. Setting
   * orderMembersColumnRef alone leaves it unchanged.
   */
  @XmlTransient
  @Nullable
  private OlapBuilderProperty orderByProperty;
  /**
   * Being transient, factIndexing and doNotValidateEmptyLevel are lost on an XML round trip and
   * read back as false.
   */
  @XmlTransient
  private boolean factIndexing;
  @XmlTransient
  private boolean doNotValidateEmptyLevel;

  /**
   * Used when unmarshalling. It creates mutable empty lists so that JAXB and addProperty can
   * append. keyCols and nameCol stay null until solveReference runs.
   */
  public OlapBuilderHierarchyLevel() {
    properties = new ArrayList<>();
    attributes = new ArrayList<>();
    keyColsRef = new ArrayList<>();
  }

  /**
   * Stores the given lists themselves, not copies, and derives both references from the column
   * definitions, so the two views agree from the start.
   */
  private OlapBuilderHierarchyLevel(
      String name, OlapLevelType levelType, boolean keyUniqueInLevel,
      boolean nameUniqueInLevel, List<IOlapBuilderDataColumnDef> keyCols, IOlapBuilderDataColumnDef nameCol,
      List<IOlapBuilderPropertyDef> properties, List<IOlapBuilderAttributeDef> attributes) {
    this.name = name;
    this.levelType = levelType;
    this.keyUniqueInLevel = keyUniqueInLevel;
    this.nameUniqueInLevel = nameUniqueInLevel;
    this.properties = properties;
    this.attributes = attributes;
    this.keyCols = keyCols;
    this.nameCol = nameCol;
    this.keyColsRef = OlapBuilderDataColumnRef.asRef(keyCols);
    this.nameColRef = OlapBuilderDataColumnRef.asRef(nameCol);
  }

  /**
   * A null keyCol gives an empty key list, which getKeyColumns later replaces with the name
   * column. The varargs are copied into an ArrayList so that addProperty can append to it.
   */
  public OlapBuilderHierarchyLevel(
      String name, IOlapBuilderDataColumnDef nameCol, @Nullable IOlapBuilderDataColumnDef keyCol,
      IOlapBuilderPropertyDef... properties) {
    this(name, null, false, false, keyCol == null ? Collections.emptyList() : CdSingleItemList.asList(keyCol),
         nameCol, new ArrayList<>(Arrays.asList(properties)), new ArrayList<>());
  }

  public OlapBuilderHierarchyLevel(String name, IOlapBuilderDataColumnDef nameCol) {
    this(name, null, false, false, Collections.emptyList(), nameCol, new ArrayList<>(), new ArrayList<>());
  }

  public OlapBuilderHierarchyLevel(String name, OlapLevelType levelType, IOlapBuilderDataColumnDef nameCol) {
    this(name, levelType, false, false, Collections.emptyList(), nameCol, new ArrayList<>(), new ArrayList<>());
  }

  /**
   * The properties list is kept as given, so addProperty appends to the caller's list and fails if
   * that list is immutable.
   */
  public OlapBuilderHierarchyLevel(
      String name, OlapLevelType levelType, boolean keyUniqueInLevel, boolean nameUniqueInLevel,
      List<IOlapBuilderDataColumnDef> keyCols, IOlapBuilderDataColumnDef nameCol,
      List<IOlapBuilderPropertyDef> properties) {
    this(name, levelType, keyUniqueInLevel,nameUniqueInLevel, keyCols, nameCol, properties, new ArrayList<>());
  }

  /**
   * Use to create levels which includes attributes
   */
  public static OlapBuilderHierarchyLevel createWithAttributes(
      String name, IOlapBuilderDataColumnDef nameCol, IOlapBuilderAttributeDef... attributes) {
    // Copies the attribute varargs into a mutable list and uses the same false uniqueness flags
    // and null level type as the short constructors.
    return new OlapBuilderHierarchyLevel(name, null, false, false, Collections.emptyList(), nameCol,
                                         new ArrayList<>(), new ArrayList<>(Arrays.asList(attributes)));
  }

  /**
   * Time-wizard levels always order by key. Key uniqueness comes from the level type, so levelDef
   * must have a non-null type or this throws. keyColsRef and nameColRef are derived from the
   * columns, so marshalling such a level writes its key and name columns. properties starts empty
   * and attributes stays null, which the null-tolerant getters allow for.
   */
  public OlapBuilderHierarchyLevel(
      OlapBuilderTimeWizardHierarchyLevel levelDef,
      IOlapBuilderDataColumnDef keyColumn, IOlapBuilderDataColumnDef nameColumn,
      OlapMemberOrderKind orderKind, boolean isFactIndexing) {
    this.name = levelDef.getName();
    this.levelType = levelDef.getType();
    this.keyUniqueInLevel = levelType.keyUniqueInLevel();
    this.nameUniqueInParent = false;
    this.nameUniqueInLevel = false;
    this.factIndexing = isFactIndexing;
    // A null keyColumn leaves keyCols empty, so getKeyColumns falls back to nameColumn.
    this.keyCols = keyColumn == null ? Collections.emptyList() : CdSingleItemList.asList(keyColumn);
    this.nameCol = nameColumn;
    this.keyColsRef = OlapBuilderDataColumnRef.asRef(this.keyCols);
    this.nameColRef = OlapBuilderDataColumnRef.asRef(nameColumn);
    this.properties = new ArrayList<>();
    this.orderMembersByType = OlapMemberOrderByType.BY_KEY;
    this.orderKind = orderKind;
  }

  /**
   * Returns the live field when it is set, otherwise an immutable empty list. That happens for
   * time-wizard levels, whose attributes stay null.
   */
  @Override
  public List<IOlapBuilderAttributeDef> getAttributes() {
    return attributes != null ? attributes : Collections.emptyList();
  }

  @Override
  public String getMissingAttributeMemberName() {
    return attributeNameIfNull;
  }

  @Override
  public void beforeMarshal() {
  }

  /**
   * Keeps uuid non-null after reading XML. An existing value is left alone, unlike resetUUID,
   * which always replaces it.
   */
  @Override
  public void afterUnmarshal() {
    if (uuid == null) {
      uuid = java.util.UUID.randomUUID().toString();
    }
  }

  @Override
  public void resetUUID() {
    uuid = java.util.UUID.randomUUID().toString();
  }

  @Override
  public String getUUID() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public List<OlapBuilderDataColumnRef> getKeyColumnsRef() {
    return keyColsRef;
  }

  @Override
  public OlapBuilderDataColumnRef getNameColumnRef() {
    return nameColRef;
  }

  /**
   * Changes only the reference. keyCols keeps its old value until solveReference resolves the new
   * references.
   */
  public void setKeyColsRef(List<OlapBuilderDataColumnRef> keyColsRef) {
    this.keyColsRef = keyColsRef;
  }

  public void setNameColRef(OlapBuilderDataColumnRef nameColRef) {
    this.nameColRef = nameColRef;
  }

  /**
   * Falls back lazily. For example, with keyCols empty and nameCol X, keyCols becomes [X] and
   * stays that way, so a later setNameCol(Y) does not change the keys. If nameCol is null, the
   * null or empty keyCols is returned as it is.
   */
  @Override
  public List<IOlapBuilderDataColumnDef> getKeyColumns() {
    if (keyCols == null || keyCols.isEmpty()) {
      setupKeysFromNameColumn();
    }
    return keyCols;
  }

  /**
   * Checks again under the lock, so two threads can't both replace a list that one of them has
   * already filled.
   */
  private synchronized void setupKeysFromNameColumn() {
    if ((keyCols == null || keyCols.isEmpty()) && nameCol != null) {
      keyCols = new CdSingleItemList<>(nameCol);
    }
  }

  @Override
  public IOlapBuilderDataColumnDef getNameColumn() {
    return nameCol;
  }

  /**
   * Unlike setOrderMembersColumn, this does not update nameColRef, so marshalling still writes the
   * previous reference.
   */
  public void setNameCol(IOlapBuilderDataColumnDef nameCol) {
    this.nameCol = nameCol;
  }

  @Override
  public boolean isKeyUniqueInLevel() {
    return keyUniqueInLevel;
  }

  public void setKeyUniqueInLevel(boolean keyUniqueInLevel) {
    this.keyUniqueInLevel = keyUniqueInLevel;
  }

  @Override
  public boolean isNameUniqueInLevel() {
    return nameUniqueInLevel;
  }

  @Override
  public boolean isNameUniqueInParent() {
    return nameUniqueInParent;
  }

  public void setNameUniqueInParent(boolean nameUniqueInParent) {
    this.nameUniqueInParent = nameUniqueInParent;
  }

  @Override
  public boolean ignoreNameCollision() {
    return ignoreNameCollision;
  }

  @Override
  @Nullable
  public OlapLevelType getLevelType() {
    return levelType;
  }

  public void setLevelType(@Nullable OlapLevelType levelType) {
    this.levelType = levelType;
  }

  /**
   * Never returns null, and otherwise returns the live list that addProperty and orderProperties
   * change.
   */
  @Override
  public List<IOlapBuilderPropertyDef> getProperties() {
    return properties == null ? Collections.emptyList() : properties;
  }

  /**
   * With attributes present, it returns a new list: a copy of properties followed by one
   * OlapBuilderProperty wrapper for each attribute. For example, 2 properties and 3 attributes
   * give 5 entries. Without attributes it returns the getProperties result, which may be the live
   * list.
   */
  @Override
  public List<IOlapBuilderPropertyDef> getPropertiesAndAttributes() {
    if (attributes != null && !attributes.isEmpty()) {
      final ArrayList<IOlapBuilderPropertyDef> newProps = new ArrayList<>(properties);
      attributes.forEach(attr -> newProps.add(new OlapBuilderProperty(attr)));
      return newProps;
    } else {
      return getProperties();
    }
  }
  
  @Override
  public OlapMemberOrderByType getOrderMembersByType() {
    return orderMembersByType;
  }

  public void setOrderMembersByType(OlapMemberOrderByType orderMembersByType) {
    this.orderMembersByType = orderMembersByType;
  }

  @Override
  public OlapMemberOrderKind getOrderKind() {
    return orderKind;
  }

  @Override
  public OlapMemberNotKeyOrder getOrderNoKey() {
    return orderNoKey;
  }

  public void setOrderKind(OlapMemberOrderKind orderKind) {
    this.orderKind = orderKind;
  }

  @Override
  @Nullable
  public IOlapBuilderDataColumnDef getOrderMembersColumn() {
    return orderMembersColumn;
  }

  /**
   * Keeps the resolved column, its reference and the "IcMemberRanking" property in step, and null
   * clears all three. orderMembersByType is not touched, so callers set BY_COLUMN separately.
   */
  public void setOrderMembersColumn(@Nullable IOlapBuilderDataColumnDef orderMembersColumn) {
    this.orderMembersColumn = orderMembersColumn;
    this.orderMembersColumnRef = OlapBuilderDataColumnRef.asRef(orderMembersColumn);
    this.orderByProperty = orderMembersColumn == null ? null : new OlapBuilderProperty("IcMemberRanking", orderMembersColumn);
  }

  /**
   * Sets only the reference. The resolved column and ranking property are rebuilt from it in
   * solveReference.
   */
  public void setOrderMembersColumnRef(OlapBuilderDataColumnRef orderMembersColumnRef) {
    this.orderMembersColumnRef = orderMembersColumnRef;
  }

  /**
   * Throws when properties is null.
   */
  public void addProperty(IOlapBuilderPropertyDef property) {
    this.properties.add(property);
  }

  /**
   * Creates a new validator on each call, so no validator state is shared between levels.
   */
  @Override
  public OlapBuilderValidator<IOlapBuilderHierarchyDef, IOlapBuilderHierarchyLevelDef> getValidator() {
    return new OlapBuilderHierarchyLevelValidator();
  }

  /**
   * Reflection also includes the transient fields, such as the resolved columns and the order-by
   * property.
   */
  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  @Override
  public String getContextVisualId() {
    return name;
  }

  @Override
  @Nullable
  public OlapBuilderProperty getOrderByProperty() {
    return orderByProperty;
  }

  /**
   * This overload can only turn key uniqueness on. Use setKeyUniqueInLevel(boolean) to turn it
   * off.
   */
  @Override
  public void setKeyUniqueInLevel() {
    this.keyUniqueInLevel = true;
  }

  /**
   * Overwrites all three resolved columns from their references, whatever they held before. It
   * then delegates each property and attribute to the solver against the same data view. The
   * ranking property is rebuilt only for BY_COLUMN with a resolved column; otherwise
   * orderByProperty keeps its previous value.
   */
  @Override
  public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
    this.keyCols = referenceSolver.getColumns(dataView, keyColsRef);
    this.nameCol = referenceSolver.getColumn(dataView, nameColRef);
    this.orderMembersColumn = referenceSolver.getColumn(dataView, orderMembersColumnRef);
    if (properties != null) {
      for (IOlapBuilderPropertyDef property : properties) {
        referenceSolver.solveReference(property, dataView);
      }
    }
    if (attributes != null) {
      for (IOlapBuilderAttributeDef attribute : attributes) {
        referenceSolver.solveReference(attribute, dataView);
      }
    }

    if (orderMembersByType == OlapMemberOrderByType.BY_COLUMN && orderMembersColumn != null) {
      orderByProperty = new OlapBuilderProperty("IcMemberRanking", orderMembersColumn);
    }
  }

  /**
   * Reorders only properties, not attributes. The boolean result comes straight from the helper.
   */
  @Override
  public boolean orderProperties(List<String> orderedNames) {
    return OlapBuilderNamedDefinitionHelper.order(properties, orderedNames);
  }

  @Override
  public boolean checkKeyUnique() {
    return isKeyUniqueInLevel();
  }

  @Override
  public void setIsFactIndexing(boolean isFactIndexing) {
    this.factIndexing = isFactIndexing;
  }

  @Override
  public boolean isFactIndexing() {
    return factIndexing;
  }

  @Override
  public void setNameUniqueInParent() {
    nameUniqueInParent = true;
  }

  @Override
  public void setNameUniqueInLevel() {
    nameUniqueInLevel = true;
  }

  @Override
  public boolean isDoNotValidateEmptyLevel() {
    return doNotValidateEmptyLevel;
  }

  public void setDoNotValidateEmptyLevel(boolean doNotValidateEmptyLevel) {
    this.doNotValidateEmptyLevel = doNotValidateEmptyLevel;
  }

  /**
   * Because && binds tighter than ||, this is true when keyCols is empty, or when it has one key
   * that is the same object as nameCol. For example, keys [A] with name A gives true, keys [A]
   * with name B gives false, and keys [A, B] gives false. It reads keyCols directly, without the
   * getKeyColumns fallback.
   */
  @Override
  public boolean isNameSameAsKey() {
    return keyCols.size() == 1 && nameCol == keyCols.get(0) || keyCols.isEmpty();
  }

  /**
   * Follows the getKeyColumns fallback without changing keyCols: no keys gives the name column's
   * type, or an empty list when there is no name column either. Otherwise it returns one type per
   * key column, in order.
   */
  @Override
  public List<OlapBuilderInputType> getKeyTypes() {
    if (keyCols.isEmpty()) {
      return nameCol == null ? Collections.emptyList() : new CdSingleItemList<>(nameCol.getType());
    }
    return keyCols.stream().map(IOlapBuilderDataColumnDef::getType).collect(Collectors.toList());
  }

  /**
   * Built only from references and names, so it works before solveReference. For example, name
   * "Year", name column "yr_name", key ["yr"] and BY_KEY give "Year (name: 'yr_name' - key: 'yr'
   * KIND)", where KIND is the effective order kind's name. With no references it is just "Year".
   */
  @Override
  public String getTooltipForLevel() {
    String tooltip = name;
    String extra = "";
    if (nameColRef != null) {
      extra += "name: '" + nameColRef.getName() + "'";
      if (orderMembersByType == OlapMemberOrderByType.BY_NAME) {
        extra += " " + getExistingOrderKind().name();
      }
    }
    if (keyColsRef != null && !keyColsRef.isEmpty()) {
      extra += keyColsRef.stream().map(OlapBuilderDataColumnRef::getName).collect(Collectors.joining(", ", " - key: '", "'"));
      if (orderMembersByType == OlapMemberOrderByType.BY_KEY) {
        extra += " " + getExistingOrderKind().name();
      }
    }
    return tooltip + (extra.isEmpty() ? "" : (" (" + extra + ")"));
  }
  
  /**
   * A null orderKind means the level uses the default kind from OlapLevel, so the tooltip shows
   * that default instead of failing on null.
   */
  private OlapMemberOrderKind getExistingOrderKind() {
    return orderKind == null ? OlapLevel.getDefaultOrderKind() : orderKind;
  }
  
  /**
   * getMissingAttributeMemberName returns the value set here, and the value is marshalled as the
   * attributeNameIfNull attribute.
   */
  public void setAttributeNameIfNull(String nameIfNull) {
    attributeNameIfNull = nameIfNull;
  }

  public void setOrderNoKey(OlapMemberNotKeyOrder orderNoKey) {
    this.orderNoKey = orderNoKey;
  }
}
