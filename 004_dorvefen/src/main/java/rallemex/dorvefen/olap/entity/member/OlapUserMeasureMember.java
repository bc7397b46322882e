/*
 * Defines a user measure built from other measure members. Its cluster definition is a
 * S_UserMeasureDef listing the definitions of those referenced measures; it is created on the
 * first resolveClusterMeasureRef and reused afterwards. Its rank comes from a position in the
 * anchor that must be set once before getRank is called, and is combined with the parent's rank.
 * setupCellProperties copies format and empty-is-zero settings from the referenced measures into
 * the cell properties.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_UserMeasureDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapUserMeasureMember extends OlapMeasureMember {
   private final boolean definedAtSelectLevel;
   private final List<OlapMeasureMember> refMeasures;
   /**
    * Built lazily under the lock on refMeasures; null until the first cluster reference is
    * resolved.
    */
   private S_MeasureDef def;
   /**
    * -1 means no position has been set yet; setPositionInAnchor accepts a value only while it is
    * -1.
    */
   private int positionInAnchor = -1;

   public OlapUserMeasureMember(OlapLevel level, IOlapBuilderBaseFactsDef measureGroup, String name, OlapAggregationType hierarchyAggregationType, @Nullable OlapHierarchy rollupHierarchy, boolean emptyIsZero, OlapBuilderInputType cubeDataType, OlapCellProperties cellProperties, boolean definedAtSelectLevel, List<OlapMeasureMember> refMeasures) {
      // The index starts as NOT_USED, and the lambda given to super builds further instances
      // through the protected constructor with the same definedAtSelectLevel and refMeasures.
      super(level, S_MeasureIndex.NOT_USED, name, measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero, (level_, index_, name_, measureGroup_, cubeDataType_, hierarchyAggregationType_, emptyIsZero_) -> new OlapUserMeasureMember(level_, index_, name_, measureGroup_, cubeDataType_, hierarchyAggregationType_, emptyIsZero_, definedAtSelectLevel, refMeasures));
      setRollupHierarchy(rollupHierarchy);
      setCellProperties(cellProperties);
      this.definedAtSelectLevel = definedAtSelectLevel;
      this.refMeasures = refMeasures;
   }

   protected OlapUserMeasureMember(OlapLevel level, S_MeasureIndex index, String name, IOlapBuilderBaseFactsDef measureGroup, OlapBuilderInputType cubeDataType, OlapAggregationType hierarchyAggregationType, boolean emptyIsZero, boolean definedAtSelectLevel, List<OlapMeasureMember> refMeasures) {
      // This form passes no factory to super and leaves the rollup hierarchy and cell properties
      // unset.
      super(level, index, name, measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero, null);
      this.definedAtSelectLevel = definedAtSelectLevel;
      this.refMeasures = refMeasures;
   }

   private S_MeasureDef setupMeasureDef() {
      List<S_MeasureDef> refMeasureDefs = new ArrayList<>();
      // Definitions keep the order of refMeasures; each referenced entry is cast to S_MeasureDef.
      for (OlapMeasureMember refMeasure : refMeasures) {
         S_MeasureRef mRef = refMeasure.resolveClusterMeasureRef();
         S_MeasureDef mDef = (S_MeasureDef) mRef.getReferenced();
         refMeasureDefs.add(mDef);
      }
      return new S_UserMeasureDef(getNameX(), hierarchyAggregationType, refMeasureDefs, emptyIsZero, emptyIsZeroAsDouble);
   }

   @Override
   public boolean isDefinedAtSelectStatementLevel() {
      return definedAtSelectLevel;
   }

   @Override
   public boolean hasPositionInAnchor() {
      return positionInAnchor != -1;
   }

   @Override
   public void setPositionInAnchor(int position) {
      if (hasPositionInAnchor())
         throw new CdProgrammingException("Duplicated rank setup for calc. member : " + ONames.uname4Log(this));
      positionInAnchor = position;
   }

   @Override
   public OlapMemberRank getRank() {
      if (positionInAnchor == -1) {
         throw new RuntimeException("internal error: missing rank for calc. member : " + ONames.uname4Log(this));
      }
      OlapMember myParent = getParent();
      // A member without a parent must sit at depth 0, where its rank is just its position, e.g.
      // position 3 gives the rank [3]; otherwise the rank extends the parent's rank with this
      // position.
      if (myParent == null) {
         if (getLevel().getDepth() != 0) {
            throw new RuntimeException("internal error: inconsistent level for calc. member : " + ONames.uname4Log(this));
         }
         return new OlapMemberRank(new int[]{positionInAnchor});
      }
      OlapMemberRank parentRank = myParent.getRank();
      return new OlapMemberRank(parentRank, positionInAnchor);
   }

   @Override
   protected S_MeasureRef resolveClusterMeasureRef() {
      // Synchronizing on the shared list means concurrent callers build the definition only once.
      synchronized (refMeasures) {
         if (def == null) {
            def = setupMeasureDef();
         }
         return def.getRef();
      }
   }

   public List<OlapMeasureMember> getRefMeasures() {
      return refMeasures;
   }

   public void setupCellProperties() {
      if (cellProperties == null) {
         return;
      }
      OlapInstr.inheritFormatString(cellProperties, refMeasures);
      OlapInstr.inheritEmptyIsZero(cellProperties, refMeasures);
      // Only turns emptyIsZero on; a false in the cell properties leaves an earlier true as it is.
      if (cellProperties.isEmptyIsZero()) {
         emptyIsZero = true;
      }
   }
}
