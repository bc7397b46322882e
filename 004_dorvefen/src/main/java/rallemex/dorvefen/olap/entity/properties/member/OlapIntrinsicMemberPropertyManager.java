package rallemex.dorvefen.olap.entity.properties.member;

import org.jetbrains.annotations.Nullable;

/**
 * Lookup of the intrinsic member properties only (no schema), e.g. for parsing and validation.
 */
public class OlapIntrinsicMemberPropertyManager {
  /**
   * When set, the 'KEY' like properties are intrinsic as well; otherwise only the caption/name
   * ones.
   */
  private final boolean allIntrinsics;

  public OlapIntrinsicMemberPropertyManager() {
    // By default every intrinsic property is known.
    this(true);
  }

  public OlapIntrinsicMemberPropertyManager(boolean allIntrinsics) {
    this.allIntrinsics = allIntrinsics;
  }

  @Nullable
  public OlapIntrinsicMemberProperty getIntrinsicProperty(String name) {
    OlapIntrinsicMemberProperty property = OlapIntrinsicMemberProperties.getIntrinsicProperty(name);
    // Only KEY is dropped when not all intrinsics are allowed; every other intrinsic property is
    // still returned.
    if (property != null && !allIntrinsics && property.isKey()) {
      return null;
    }
    return property;
  }

  public boolean isIntrinsicProperty(String name) {
    return getIntrinsicProperty(name) != null;
  }
}
