package rallemex.dorvefen.olap.entity.id;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * MDX identifier: the parts of a (possibly qualified) name, e.g. [Time].[Calendar].[2010].&amp;[Q1].
 */
public class OlapEntityIdentifier implements Serializable {
  private static final long serialVersionUID = 1L;

  private final OlapEntityIdentifierPart[] parts;

  public OlapEntityIdentifier(OlapEntityIdentifierPart... parts) {
    // The array is kept as given and not copied, so changing it afterwards changes this identifier
    // and its hash code.
    this.parts = parts;
  }

  public OlapEntityIdentifier(List<OlapEntityIdentifierPart> parts) {
    this(parts.toArray(new OlapEntityIdentifierPart[0]));
  }

  public OlapEntityIdentifier(String name) {
    this(new OlapEntityIdentifierNamePart(name));
  }

  public OlapEntityIdentifier(String[] names) {
    this(Arrays.stream(names).map(OlapEntityIdentifierNamePart::new).toArray(OlapEntityIdentifierPart[]::new));
  }

  public int getPartCount() {
    return parts.length;
  }

  public OlapEntityIdentifierPart getPart(int index) {
    return parts[index];
  }

  public OlapEntityIdentifierPart getFirstPart() {
    return parts[0];
  }

  @Nullable
  public String getPartAsName(int index) {
    return parts[index].asName();
  }

  /**
   * The identifier as written in MDX.
   */
  public String asString() {
    return asMdxString();
  }

  @Nullable
  public String getFirstPartAsName() {
    return parts[0].asName();
  }

  @Nullable
  public String getLastPartAsName() {
    // An identifier with no parts throws here, as getFirstPart and getFirstPartAsName do.
    return parts[parts.length - 1].asName();
  }

  /**
   * The identifier without its first 'from' parts.
   */
  public OlapEntityIdentifier subIdentifier(int from) {
    // For example, [A].[B].[C] with from 1 gives [B].[C]. A from equal to the part count gives an
    // empty identifier, and a larger one throws.
    return new OlapEntityIdentifier(Arrays.copyOfRange(parts, from, parts.length));
  }

  /**
   * The name of a single name part identifier; null otherwise.
   */
  @Nullable
  public String asSingleRegularName() {
    return parts.length == 1 ? parts[0].asName() : null;
  }

  public boolean isKey() {
    // True when any part is a key part, not only the last one.
    for (OlapEntityIdentifierPart part : parts) {
      if (part.isKey()) {
        return true;
      }
    }
    return false;
  }

  public boolean isAll() {
    for (OlapEntityIdentifierPart part : parts) {
      if (part.isAll()) {
        return true;
      }
    }
    return false;
  }

  public String asMdxString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(parts[i].asMdxString());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Parts compare with their own equals, and name parts compare by exact case, so [Geo] and
    // [GEO] are different identifiers even though both match the same entities.
    return o instanceof OlapEntityIdentifier other && Arrays.equals(parts, other.parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString() {
    return asMdxString();
  }
}
