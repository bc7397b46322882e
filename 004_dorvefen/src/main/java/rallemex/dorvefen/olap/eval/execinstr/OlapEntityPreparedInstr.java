/*
 * Prepared form of an identifier that has already been resolved to an entity. The quick member and
 * tuple checks and conversions pass straight through to the entity. The list-set pair handles only
 * tuples, hierarchies and dimensions whose set is a list set, plus MDX null entities, which become
 * the empty set. buildGFTree picks a tree node from the entity's runtime type, and for a named-set
 * reference it reuses the node that the reference already holds.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.set.OlapAsNamedSetReference;
import rallemex.dorvefen.olap.entity.set.OlapIteratorTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapNeutralTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFCubeEntityNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDimensionNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFEmptyEntityNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFHierarchyNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFIteratorTupleSetNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFLevelNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFListTupleSetNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFMeasureGroupNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNeutralTupleSetNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNullEntityNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFStringNode;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapEntityPreparedInstr extends OlapPreparedInstr<OlapIdentifierInstr> {
  private final OlapIdentifierInstr idInstr;
  private final OlapEntity entity;

  public OlapEntityPreparedInstr(OlapIdentifierInstr instr, OlapEntity entity) {
    super(instr);
    this.idInstr = instr;
    this.entity = entity;
  }

  @Override
  public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
    return entity.isToMemberApplicable(context);
  }

  @Nullable
  @Override
  public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
    return entity.toNullableMember(context);
  }

  @Override
  public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
    return entity.isToTupleApplicable(context);
  }

  @Override
  public OlapTuple toQuickTuple(IOlapPrepareContext context) {
    return entity.toTuple(context);
  }

  @Override
  public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
    // Only these three kinds are converted to a set for the check, through entity.toSet;
    // toQuickListSet repeats the same conversion. Any other entity is applicable only when it is
    // an MDX null.
    if ((entity instanceof OlapTuple) || (entity instanceof OlapHierarchy) || (entity instanceof OlapDimension)) {
      OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
      return set instanceof OlapListTupleSet;
    } else
      return entity.isMdxNull();
  }

  @Override
  public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
    if ((entity instanceof OlapTuple) || (entity instanceof OlapHierarchy) || (entity instanceof OlapDimension)) {
      OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
      if (set instanceof OlapListTupleSet)
        return (OlapListTupleSet) set;
    }

    // An MDX null entity yields the factory's empty set instead of an error.
    if (entity.isMdxNull())
      return OlapSetFactory.empty();

    throw new RuntimeException("internal error: inconsistent entity-quick-set conversion");
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The first matching instanceof test wins, so if an entity is an instance of several of these
    // types, the earlier branch decides its node.
    if (entity instanceof OlapNullEntity) {
      return new GFNullEntityNode(markedForValueEvaluation, this.idInstr);
    } else if (entity instanceof OlapEmptyEntity) {
      return new GFEmptyEntityNode(markedForValueEvaluation, this.idInstr);
    } else if (entity instanceof OlapAsNamedSetReference) {
      // No new node is made here. The node stored by the named set's own buildGFTree is returned,
      // so the identifier shares that tree and markedForValueEvaluation is not applied to it.
      return ((OlapAsNamedSetReference) entity).getGFTreeReference();
    } else if (entity instanceof OlapDimension) {
      return new GFDimensionNode(markedForValueEvaluation, this.idInstr, (OlapDimension) entity);
    } else if (entity instanceof OlapHierarchy) {
      return new GFHierarchyNode(markedForValueEvaluation, this.idInstr, (OlapHierarchy) entity);
    } else if (entity instanceof OlapLevel) {
      return new GFLevelNode(markedForValueEvaluation, this.idInstr, (OlapLevel) entity);
    } else if (entity instanceof OlapMeasureGroup) {
      return new GFMeasureGroupNode(markedForValueEvaluation, this.idInstr, (OlapMeasureGroup) entity);
    } else if (entity instanceof OlapCubeEntity) {
      return new GFCubeEntityNode(markedForValueEvaluation, this.idInstr, (OlapCubeEntity) entity);
    } else if (entity instanceof OlapListTupleSet) {
      return new GFListTupleSetNode(markedForValueEvaluation, this.idInstr, (OlapListTupleSet) entity);
    } else if (entity instanceof OlapIteratorTupleSet) {
      return new GFIteratorTupleSetNode(markedForValueEvaluation, this.idInstr, (OlapIteratorTupleSet) entity);
    } else if (entity instanceof OlapStringEntity) {
      return new GFStringNode(markedForValueEvaluation, this.idInstr, (OlapStringEntity) entity);
    } else if (entity instanceof OlapNeutralTupleSet) {
      // Unlike the other entity nodes, the neutral tuple set node gets no entity, only the flag
      // and the identifier.
      return new GFNeutralTupleSetNode(markedForValueEvaluation, this.idInstr);
    }

    // Entity types not listed above end here, and the message names them by their simple class
    // name.
    throw new RuntimeException("internal error: " + entity.getClass().getSimpleName() + " not supported");
  }
}
