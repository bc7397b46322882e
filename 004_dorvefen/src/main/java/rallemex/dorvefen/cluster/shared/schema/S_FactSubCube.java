/*
 * Represents a filter over fact rows as a tree, where each node combines its member definitions
 * and child nodes with AND, OR or NOT. addSubCube flattens the tree while it is built, and
 * asNonEmpty prunes empty branches. createBitmapTor walks the tree against an
 * N_FactBitmapContainer and builds a matching OlapBitmapTor, taking each node's members first and
 * its children after. getTupleDimensionality collects the hierarchy index of every member in the
 * tree into a bit set and caches it on first use. The copy constructor shares the member and child
 * lists with its source, so later additions to either instance show in both.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrays;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTorAnd;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTorNot;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTorOr;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class S_FactSubCube {
  private final Operation op;
  private final ArrayList<S_FactSubCube> subCubes;
  private final ArrayList<S_MemberDef> members;
  /**
   * Null until getTupleDimensionality first runs. addMember and addSubCube do not reset it, so it
   * reflects the tree as it stood at that first call.
   */
  private S_BitSetTupleDimensionality tupleDimensionality;

  // Gets a shared copy of the specified instance
  protected S_FactSubCube(S_FactSubCube or) {
    this.op = or.op;
    this.subCubes = or.subCubes;
    this.members = or.members;
    this.tupleDimensionality = or.tupleDimensionality;
  }

  public S_FactSubCube(Operation op) {
    this.op = op;
    this.subCubes = new ArrayList<>();
    this.members = new ArrayList<>();
  }

  /**
   * Members not flagged isForFactsSubCube are dropped, the same rule addMember applies. A null
   * array gives an empty node.
   */
  public S_FactSubCube(Operation op, S_MemberDef... members) {
    this.op = op;
    this.subCubes = new ArrayList<>();
    this.members = new ArrayList<>();
    if (members != null) {
      for (int ii=0; ii<members.length; ii++) {
        S_MemberDef member = members[ii];
        if (!member.isForFactsSubCube()) {
          continue;
        }
        this.members.add(member);
      }
    }
  }

  /**
   * Children are stored as given, without the flattening that addSubCube performs.
   */
  public S_FactSubCube(Operation op, S_FactSubCube... subCubes) {
    this.op = op;
    this.subCubes = new ArrayList<>();
    this.members = new ArrayList<>();
    if (subCubes != null) {
      for (int ii=0; ii<subCubes.length; ii++) {
        S_FactSubCube subCube = subCubes[ii];
        this.subCubes.add(subCube);
      }
    }
  }

  /**
   * Uses the given lists as they are, without copying or filtering them.
   */
  public S_FactSubCube(Operation op, ArrayList<S_FactSubCube> subCubes,
                       ArrayList<S_MemberDef> members) {
    this.op = op;
    this.subCubes = subCubes;
    this.members = members;
  }

  /**
   * Prunes children recursively and returns null when the node then has no members and no
   * children. Otherwise it returns a new node with the pruned children and the same member list
   * object. For example, OR(AND(), m1) becomes OR(m1), and AND(AND()) becomes null.
   */
  @Nullable
  public S_FactSubCube asNonEmpty() {
    ArrayList<S_FactSubCube>
        asNonEmptySubCubes = new ArrayList<>();
    for (S_FactSubCube subCube : subCubes) {
      S_FactSubCube asNonEmpty = subCube.asNonEmpty();
      if (asNonEmpty != null) {
        asNonEmptySubCubes.add(asNonEmpty);
      }
    }

    if (asNonEmptySubCubes.isEmpty() && members.isEmpty()) {
      return null;
    }

    return new S_FactSubCube(op, asNonEmptySubCubes, members);
  }

  @NotNull
  private static OlapBitmapTor.Builder createBitmapTor(Operation op) {
    OlapBitmapTor.Builder builder;
    switch (op) {
      case AND: {
        builder = new OlapBitmapTorAnd();
      } break;

      case OR: {
        builder = new OlapBitmapTorOr();
      } break;

      case NOT: {
        builder = new OlapBitmapTorNot();
      } break;

      default:
        throw new RuntimeException(
            "internal error: unexpected operation [" + op + "]"
        );
    }
    return builder;
  }

  public void addMember(S_MemberDef member) {
    if (!member.isForFactsSubCube()) {
      return;
    }

    members.add(member);
  }

  /**
   * Merges the child into this node where the result is equivalent. A child with the same non-NOT
   * operation gives up its members and children, so AND(a, AND(b,c)) becomes AND(a,b,c). A non-NOT
   * child holding exactly one member, or exactly one sub-cube and no members, is replaced by that
   * single item. Every other child, including every NOT child, is kept as a nested node.
   */
  public void addSubCube(S_FactSubCube subCube) {
    if (op == subCube.op && op != Operation.NOT) {
      members.addAll(subCube.members);
      subCubes.addAll(subCube.subCubes);
    } else if (subCube.op != Operation.NOT
        && subCube.subCubes.isEmpty()
        && subCube.members.size() == 1) {
      members.add(subCube.members.get(0));
    } else if (subCube.op != Operation.NOT
        && subCube.members.isEmpty()
        && subCube.subCubes.size() == 1) {
      subCubes.add(subCube.subCubes.get(0));
    } else {
      subCubes.add(subCube);
    }
  }

  /**
   * Adds one operand per usable member, then one nested tor per child, to a builder for this
   * node's operation. ALL members add an all-ones bitmap sized to the container's row count.
   * CATEGORY members need the request context and cached category info. Other members read their
   * bitmap from the container. Null bitmaps are left out.
   */
  public OlapBitmapTor createBitmapTor(
      @Nullable N_MdxRequestContext context,
      N_FactBitmapContainer bitmapContainer,
      @Nullable S_TupleDimensionality filterTupleDim) {
    OlapBitmapTor.Builder builder = createBitmapTor(op);
    for (int mm = 0; mm<members.size(); mm++) {
      // Cancellation is checked only at mm = 0, 1000, 2000 and so on, not for every member.
      if (mm % 1000 == 0 && context != null && context.isCancelling()) {
        break;
      }

      S_MemberDef memberDef = members.get(mm);
      if (!memberDef.isForFactsSubCube()) {
        continue;
      }

      // members whose hierarchy is part of the filter dimensionality are skipped
      if (filterTupleDim != null && filterTupleDim.isIn(memberDef)) {
        continue;
      }

      S_MemberDefType type = memberDef.getFactType();
      if (type == S_MemberDefType.ALL) {
        builder.add(OlapBitmapFactory.createBitmapAllOnes(bitmapContainer.getNumberOfRows()));
      } else if (type == S_MemberDefType.CATEGORY) {
        if (context == null) {
          throw new RuntimeException(
              "internal error: missing context for category ["
                  + memberDef + "] (hint: category in permissions)"
          );
        }

        S_FactMemberInfo info = memberDef.getInfo();
        if (info == null) {
          throw new RuntimeException(
              "internal error: missing info for category [" + memberDef + "]"
          );
        }

        OlapHierarchyScope scope = info.scope;
        long cacheId = info.cacheId;

        OlapBitmap cBitmap = context.getOrCreateCategoryBitmap(
            bitmapContainer, scope, memberDef.getFactHierIdx(),
            memberDef.getFactMemberIdx(), cacheId
        );
        if (cBitmap != null) {
          builder.add(cBitmap);
        }
      } else {
        OlapBitmap bitmap = bitmapContainer.getForRead(memberDef);
        if (bitmap != null) {
          builder.add(bitmap);
        }
      }
    }

    // On cancellation, an empty tor for the same operation replaces the partial result, and
    // children are not visited.
    if (context != null && context.isCancelling()) {
      return createBitmapTor(op).asTor();
    }

    // Each child is built recursively with the same context and filter, and its tor becomes one
    // operand of this node.
    for (int ii=0; ii<subCubes.size(); ii++) {
      S_FactSubCube subCube = subCubes.get(ii);
      builder.add(
          subCube.createBitmapTor(context, bitmapContainer, filterTupleDim)
      );
    }

    return builder.asTor();
  }

  public S_TupleDimensionality getTupleDimensionality() {
    if (tupleDimensionality == null) {
      tupleDimensionality = createTupleDimensionality();
    }

    return tupleDimensionality;
  }

  /**
   * Sets the bit for each member's hierarchy index. Several members of one hierarchy set the same
   * bit.
   */
  private synchronized S_BitSetTupleDimensionality createTupleDimensionality() {
    S_BitSetTupleDimensionality bitSet = new S_BitSetTupleDimensionality();
    forEachMember((member) -> {
      bitSet.set(member.getHierIdx());
    });
    return bitSet;
  }

  /**
   * Depth-first: visits all members of the children before this node's own members.
   */
  private void forEachMember(CdAction<S_MemberDef> action) {
    for (int i=0; i<subCubes.size(); i++) {
      S_FactSubCube clusterFactSubCube = subCubes.get(i);
      clusterFactSubCube.forEachMember(action);
    }
    for (int i=0; i<members.size(); i++) {
      action.apply(members.get(i));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this==o)
      return true;

    if (o==null || getClass()!=o.getClass())
      return false;

    final S_FactSubCube that = (S_FactSubCube) o;

    if (op!=that.op)
      return false;

    if (!CdArrays.equals(members, that.members))
      return false;

    return CdArrays.equals(subCubes, that.subCubes);
  }

  @Override
  public int hashCode() {
    int result = op.hashCode();
    result = 31 * result + subCubes.hashCode();
    result = 31 * result + members.hashCode();
    return result;
  }

  public enum Operation {
    AND, OR, NOT
  }
}
