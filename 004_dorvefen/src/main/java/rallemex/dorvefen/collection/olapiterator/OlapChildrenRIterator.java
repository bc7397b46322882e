package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * The descendants of a member (the member itself included) at a level, walked depth first in the
 * order of the children, or in reverse order when not forward.
 */
public class OlapChildrenRIterator {

  private final OlapMember root;
  private final int lookupDepth;
  private final boolean forward;

  /**
   * The members whose children are being walked, with the position of their next child.
   */
  private final Deque<OlapMember> parents = new ArrayDeque<>();
  /**
   * This runs in step with parents: the two tops describe the same member. It is an int[] so the
   * position can advance in place.
   */
  private final Deque<int[]> positions = new ArrayDeque<>();
  private boolean started;

  public OlapChildrenRIterator(OlapMember root, OlapLevel lookupLevel, boolean forward) {
    this.root = root;
    this.lookupDepth = lookupLevel.getDepth();
    this.forward = forward;
  }

  @Nullable
  public OlapMember next() {
    if (!started) {
      started = true;
      // If the root is already at the looked-up depth, it is the only result and nothing is
      // pushed.
      OlapMember found = enter(root);
      if (found != null) {
        return found;
      }
    }
    while (!parents.isEmpty()) {
      OlapMember parent = parents.peek();
      int[] position = positions.peek();
      // Past the last child going forward, or below 0 going backward, means this parent is
      // exhausted.
      if (position[0] < 0 || position[0] >= parent.getChildrenCount()) {
        parents.pop();
        positions.pop();
        continue;
      }
      OlapMember child = parent.getChild(position[0]);
      // The position is advanced before entering the child, so once the child's subtree is done
      // the parent resumes at the next child.
      position[0] += forward ? 1 : -1;
      OlapMember found = enter(child);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The member when at the level looked for; otherwise its children are to be walked.
   */
  @Nullable
  private OlapMember enter(OlapMember member) {
    int depth = member.getLevel().getDepth();
    if (depth == lookupDepth) {
      return member;
    }
    // Leaves above the level and members below it are skipped. Example: with the root at depth 0
    // and a lookup depth of 2, only the grandchildren are returned.
    if (depth < lookupDepth && member.getChildrenCount() > 0) {
      parents.push(member);
      positions.push(new int[]{forward ? 0 : member.getChildrenCount() - 1});
    }
    return null;
  }
}
