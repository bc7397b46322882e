/*
 * Keeps a thread-safe map from calculated members to the non-empty behavior stored for each; a
 * lookup returns null until a put has stored a behavior for that member, and a later put replaces
 * it.
 */
package rallemex.dorvefen.olap.eval.cache.nonemptybehavior;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Nullable;

public class OlapNonEmptyBehaviorCache {
  private final IOlapSchemaPermission perms;
  private final ConcurrentMap<OlapCalculatedMember, S_NonEmptyBehavior> behaviors;

  public OlapNonEmptyBehaviorCache(IOlapSchemaPermission perms) {
    this.perms = perms;
    behaviors = new ConcurrentHashMap<OlapCalculatedMember, S_NonEmptyBehavior>();
  }

  @Nullable
  public S_NonEmptyBehavior getNonEmptyBehavior(OlapCalculatedMember member) {
    return behaviors.get(member);
  }

  /**
   * ConcurrentHashMap rejects null keys and values, so a null member or behavior makes this throw
   * NullPointerException.
   */
  public void putNonEmptyBehavior(OlapCalculatedMember member, S_NonEmptyBehavior nonEmptyBehavior) {
    behaviors.put(member, nonEmptyBehavior);
  }
}
