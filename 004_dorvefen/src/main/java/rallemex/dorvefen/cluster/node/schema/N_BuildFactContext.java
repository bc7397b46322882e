/*
 * Binds one measure group of one cube to the schema build that owns it, and forwards partition
 * creation and fact rows to that schema's fact pages. The constructor registers the instance on
 * its ref, so the ref can later resolve back to it. Configuration, the runtime context and the
 * partition-load flag are read through the owning N_BuildSchemaContext. Each row call looks up the
 * fact page again from the schema using the stored cube and measure group refs. It also passes on
 * the load stats and the row aggregation type taken from the init data.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

public class N_BuildFactContext {
   /**
    * Full-load stats from the init data; may be null and is passed unchanged to the fact pages and
    * the batch info.
    */
   @Nullable
   private final OlapSchemaFactsBuilderStats stats;
   private final N_BuildSchemaContext buildSchemaContext;
   private final S_BuildFactContextRef ref;
   private final S_CubeRef cubeRef;
   private final S_MeasureGroupRef measureGroupRef;
   private final OlapFactRowAggregationType rowAggregationType;

   public N_BuildFactContext(N_BuildSchemaContext buildSchemaContext, S_BuildFactContextInitData data) {
      stats = data.getFullLoadStats();

      this.buildSchemaContext = buildSchemaContext;
      ref = data.getRef();
      // Lets N_BuildSchemaContext.resolveFactContext return this object straight from the ref,
      // without a map lookup.
      ref.setReferenced(this);
      cubeRef = data.getCubeRef();
      measureGroupRef = data.getMeasureGroupRef();

      // row aggregation type
      rowAggregationType = data.getRowAggregationType();
   }

   public OlapEngineComponentConfiguration getConfiguration() {
      return buildSchemaContext.getConfiguration();
   }

   public OlapRuntimeContext asRuntimeContext() {
      return buildSchemaContext.asRuntimeContext();
   }

   public boolean isLoadPartitions() {
      return buildSchemaContext.isLoadPartitions();
   }

   /**
    * Creates the page under this context's cube and measure group; backupID and nameForStats are
    * passed on unchanged.
    */
   public void createPartition(S_FactPageRef factPageRef, int backupID, String nameForStats) {
      N_Schema schema = buildSchemaContext.getSchema();
      schema.createFactPage(this, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
   }

   public void addFactRow(S_FactPageRef factPageRef, S_MemberList members, OlapMeasureMember[] measureMembers, Object[] values) {
      N_Schema schema = buildSchemaContext.getSchema();
      // The page is looked up again for each single row; batches go through addFactRows instead.
      N_FactPage factPage = schema.getFactPage(this, cubeRef, measureGroupRef, factPageRef);

      factPage.addFactsRow(stats, rowAggregationType, members, measureMembers, values);
   }

   public void addFactRows(N_FactPageBatchInfo info) {
      // The batch info does the insertion itself, so it receives the schema context, this context
      // and both refs to reach the schema and its pages.
      info.addFactsRows(stats, buildSchemaContext, this, cubeRef, measureGroupRef, rowAggregationType);
   }
}
