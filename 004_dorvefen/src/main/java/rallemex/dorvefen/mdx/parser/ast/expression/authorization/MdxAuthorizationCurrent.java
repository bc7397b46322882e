/*
 * Maps the three names $current, $currentDimension and $currentHierarchy to OlapEntity values and
 * looks them up without regard to case.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.dorvefen.olap.entity.OlapEntity;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationCurrent {
  private final Map<String, OlapEntity> currents;

  private MdxAuthorizationCurrent(Map<String, OlapEntity> currents) {
    this.currents = currents;
  }

  public static MdxAuthorizationCurrent create(OlapEntity current, OlapEntity currentDimension, OlapEntity currentHierarchy) {
    Map<String, OlapEntity> currents = new HashMap<>();

    // Keys are lowercased on insert and on lookup, so $CURRENT and $current find the same entry.
    currents.put("$current".toLowerCase(), current);
    currents.put("$currentDimension".toLowerCase(), currentDimension);
    currents.put("$currentHierarchy".toLowerCase(), currentHierarchy);

    return new MdxAuthorizationCurrent(currents);
  }

  /**
   * Returns null for any other key, and a null key throws from toLowerCase.
   */
  @Nullable
  public OlapEntity lookupCurrent(String key) {
    return currents.get(key.toLowerCase());
  }
}
