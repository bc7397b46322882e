package rallemex.dorvefen.olap.entity.result.model;

/**
 * Result-side view of a tuple: its members, one per hierarchy.
 */
public interface IResTuple {
  boolean isMember();

  int getMemberCount();

  /**
   * pos runs from 0 to getMemberCount()-1.
   */
  IResMember getMember(int pos);
}
