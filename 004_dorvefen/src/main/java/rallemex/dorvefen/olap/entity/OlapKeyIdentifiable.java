package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.olap.entity.member.OlapMemberKey;

import org.jetbrains.annotations.Nullable;

/**
 * Something identified by a member key (a key itself or a member).
 */
public interface OlapKeyIdentifiable {
  /**
   * May be null, so callers must handle an entity without a key.
   */
  @Nullable
  OlapMemberKey getKey();
}
