package rallemex.dorvefen.olap.entity.id;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;

/**
 * &amp;[key] part (one or several values): matches the members with that key.
 */
public abstract class OlapEntityIdentifierKeyPart extends OlapEntityIdentifierPart {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean isKey() {
    return true;
  }

  public abstract int getValueCount();

  /**
   * The values as written in the identifier (escaped as in OlapMemberKey.asIdentifier()).
   */
  public abstract String[] getValues();

  @Override
  public boolean isIdentifying(OlapNameContext nameContext, OlapMember member) {
    OlapMemberKey key = member.getKey();
    // A member without a key, or whose key holds no value, never matches a key part.
    if (key == null || key.isNoValue()) {
      return false;
    }
    OlapEntityIdentifierPart memberKeyPart = key.asIdentifier().getFirstPart();
    // Keys compare as escaped text, not as typed values, and the order of the values counts. The
    // member key is turned into an identifier first.
    return memberKeyPart instanceof OlapEntityIdentifierKeyPart other && java.util.Arrays.equals(getValues(), other.getValues());
  }

  @Override
  public boolean equals(Object o) {
    // A single value part and a one value multi part with the same value are equal, e.g. &[1] in
    // both forms.
    return o instanceof OlapEntityIdentifierKeyPart other && java.util.Arrays.equals(getValues(), other.getValues());
  }

  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(getValues());
  }
}
