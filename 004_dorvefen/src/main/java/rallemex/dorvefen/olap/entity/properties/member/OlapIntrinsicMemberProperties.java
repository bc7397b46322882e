package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The intrinsic member properties (looked up by name ignoring case).
 */
public abstract class OlapIntrinsicMemberProperties {
  /**
   * Localized with the context locale, unlike MEMBER_NAME.
   */
  public static final OlapIntrinsicMemberProperty MEMBER_CAPTION = new OlapIntrinsicMemberProperty("MEMBER_CAPTION", CdXmlaSchemaType.DBTYPE_WSTR,
      (context, member) -> new OlapStringEntity(member.getCaption(context.getLocale(), context.getNameContext())));

  public static final OlapIntrinsicMemberProperty MEMBER_NAME = new OlapIntrinsicMemberProperty("MEMBER_NAME", CdXmlaSchemaType.DBTYPE_WSTR,
      (context, member) -> new OlapStringEntity(member.getName(context.getNameContext())));

  public static final OlapIntrinsicMemberProperty MEMBER_UNIQUE_NAME = new OlapIntrinsicMemberProperty("MEMBER_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR,
      (context, member) -> new OlapStringEntity(member.getUniqueName(context.getNameContext())));

  public static final OlapIntrinsicMemberProperty LEVEL_UNIQUE_NAME = new OlapIntrinsicMemberProperty("LEVEL_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR,
      (context, member) -> new OlapStringEntity(member.getLevel().getUniqueName(context.getNameContext())));

  /**
   * The level depth is reported as the level number.
   */
  public static final OlapIntrinsicMemberProperty LEVEL_NUMBER = new OlapIntrinsicMemberProperty("LEVEL_NUMBER", CdXmlaSchemaType.DBTYPE_I4,
      (context, member) -> new OlapNumericEntity(member.getLevel().getDepth()));

  public static final OlapIntrinsicMemberProperty KEY = new OlapIntrinsicMemberProperty("KEY", CdXmlaSchemaType.DBTYPE_VARIANT,
      (context, member) -> {
        OlapMemberKey key = member.getKey();
        // Never null: a member without a key, or whose key has no value, gives the empty value.
        return key == null || key.isNoValue() ? OlapEmptyEntity.INSTANCE : key.asScalarEntity();
      });

  public static final OlapIntrinsicMemberProperty PARENT_UNIQUE_NAME = new OlapIntrinsicMemberProperty("PARENT_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR,
      (context, member) -> {
        OlapMember parent = member.getParent();
        // A member without a parent gives the empty value, never null.
        return parent == null ? OlapEmptyEntity.INSTANCE : new OlapStringEntity(parent.getUniqueName(context.getNameContext()));
      });

  /**
   * Children are counted through the context's permissions filter, so the count depends on that
   * filter.
   */
  public static final OlapIntrinsicMemberProperty CHILDREN_CARDINALITY = new OlapIntrinsicMemberProperty("CHILDREN_CARDINALITY", CdXmlaSchemaType.DBTYPE_UI4,
      (context, member) -> new OlapNumericEntity(member.getChildrenCount(context.getSchemaPermissionsFilter())));

  /**
   * Keyed with a case-insensitive strategy, so e.g. "member_caption" finds MEMBER_CAPTION.
   */
  private static final THashMap<String, OlapIntrinsicMemberProperty> PROPERTIES = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

  static {
    // Registered at class load, so lookups work before register() is called explicitly.
    register();
  }

  /**
   * Registers the intrinsic properties (idempotent; called on server startup).
   */
  public static synchronized void register() {
    // put replaces by name, so calling this again leaves the map unchanged. Any new intrinsic
    // property must be added to this array to be found.
    for (OlapIntrinsicMemberProperty property : new OlapIntrinsicMemberProperty[]{MEMBER_CAPTION, MEMBER_NAME, MEMBER_UNIQUE_NAME, LEVEL_UNIQUE_NAME, LEVEL_NUMBER, KEY, PARENT_UNIQUE_NAME, CHILDREN_CARDINALITY}) {
      PROPERTIES.put(property.getName(), property);
    }
  }

  @Nullable
  public static synchronized OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
    return PROPERTIES.get(name);
  }
}
