/*
 * All member of a non-base hierarchy. It is a parentless root that keeps its own name, key and
 * user-defined property values in fields, while the superclass receives nulls for those. The
 * constructor fills in a default name and key, and registers the member in its level's data
 * handler index only when a real key is given. Property lookups read the stored values and convert
 * them to scalar entities. The bitmap methods return a shared bitmap rather than building one for
 * this member.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapScalarEntityFactory;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapNoBaseRegularAllMember extends OlapNoBaseRegularMember {
  /**
   * Never null or empty after construction, because the constructor substitutes the hierarchy's
   * default all-member name.
   */
  private final String                                   name              ;
  /**
   * Never null after construction; a missing key becomes the shared no-value key.
   */
  private final OlapMemberKey                            key               ;
  /**
   * May be null, in which case no user-defined property is found.
   */
  private final OlapMemberPropertiesValues               propertiesValues  ;

  /**
   * Overload without property values; it forwards null for them.
   */
  protected OlapNoBaseRegularAllMember(OlapBuilderContext                     context,
                                       OlapLevel                              level,
                                       @Nullable String                       name,
                                       @Nullable OlapMemberKey                key) {
    this(context, level, name, key, null);
  }

  protected OlapNoBaseRegularAllMember(OlapBuilderContext                     context,
                                       OlapLevel                              level,
                                       @Nullable String                       name,
                                       @Nullable OlapMemberKey                key,
                                       @Nullable OlapMemberPropertiesValues   propertiesValues) {
    // The superclass gets nulls for the parent, name, key and properties, so this class's getters
    // read the fields below instead.
    super(context, level, null, null, null, null);
    this.name = ((name == null) || name.isEmpty()) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : name;
    this.key  = key == null ? OlapNoValueMemberKey.INSTANCE : key;
    this.propertiesValues = propertiesValues;

    // Only a real key is indexed, under the inherited uniqueHierarchyMemberIndex. The key
    // parameter is non-null inside this branch, so it is the same object as this.key.
    if (this.key != OlapNoValueMemberKey.INSTANCE) {
      level.getDataHandler().addIndex(this, this.name, key, null, uniqueHierarchyMemberIndex, null);
    }

    // Marks the member as not hollow, unlike the hollow regular members the factory builds for
    // hollow levels.
    this.notHollow = true;
  }

  @Override
  public String getName(OlapNameContext nameContext) {
    // The name context receives the stored name and decides what is returned.
    return nameContext.getMemberName(this, this.name);
  }

  @Override
  protected boolean useDataHandler() {
    return false;
  }

  @Override
  protected void setParent(OlapMember parent) {
    if (parent != null) {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  @Override
  @Nullable
  public OlapMember getParent() {
    return null;
  }

  @Override
  public OlapMemberKey getKey() {
    return key;
  }

  @Override
  @Nullable
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, @Nullable OlapUserDefinedMemberProperty property) {
    if (propertiesValues == null) {
      return null;
    }

    Object valueAsJavaObject = propertiesValues.get(property);
    return valueAsJavaObject == null ? null : OlapScalarEntityFactory.create(valueAsJavaObject);
  }

  @Override
  @Nullable
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    if (propertiesValues == null) {
      return null;
    }

    OlapUserDefinedMemberProperty property = propertiesValues.getProperty(propertyName);
    return getPropertyValue(memberFilter, property);
  }

  @Override
  public boolean hasUserDefinedProperty(String propName) {
    if (propertiesValues == null) {
      return false;
    }

    return propertiesValues.getProperty(propName) != null;
  }

  @Override
  public boolean isAll() {
    return true;
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
    return false;
  }

  @Override
  public OlapBitmap getBaseMemberBitmap() {
    // Returns the shared OlapOneBitmap instance instead of building a bitmap for this member.
    return OlapOneBitmap.INSTANCE;
  }

  @Override
  public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
    return mainHierChild;
  }
}
