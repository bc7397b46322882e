/*
 * Feeds fact rows into many-to-many mappings. The constructor turns each mapping definition into a
 * Builder holding the tuple positions of its source and target dimensions and the mapping obtained
 * from the schema. onNewRow resolves each row to one member per dimension and passes that tuple to
 * every Builder. Each Builder splits the tuple into a sorted source key and a target list and adds
 * the pair. After a table is processed, every mapping is trimmed.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderM2M;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderManyToManyFacts;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public class OlapBuilderManyToManyBuilder extends OlapBuilderBaseFactBuilder {

	private final OlapBuilderManyToManyFacts  factsDefinition;
	private final ArrayList<Builder>          builderList = new ArrayList<>();

	public OlapBuilderManyToManyBuilder(
			OlapBuilderContext context,
			OlapBuilderManyToManyFacts factsDef
	) {
		super(context, null, "N/A", factsDef.getDimensionMap());

		factsDefinition = factsDef;
		Set<OlapBuilderM2MDef> m2mDefinitions = factsDef.getM2mMaps();
		for (OlapBuilderM2MDef m2mDefinition : m2mDefinitions) {

			Set<IOlapBuilderDimensionDef> to = m2mDefinition.getTo();
			Set<IOlapBuilderDimensionDef> from = m2mDefinition.getFrom();

			// Each dimension name becomes its position in resolvedDimensions, which is also its
			// position in the row tuples that addLine indexes; an unknown dimension throws.
			int[] toIndexArr = to.stream().mapToInt(dimDef -> lookupIndexPos(dimDef.getName())).toArray();
			int[] fromIndexArr = from.stream().mapToInt(dimDef -> lookupIndexPos(dimDef.getName())).toArray();

			// Building these mappings from a restoring context is rejected outright.
			if (context.isRestoring())
				throw new RuntimeException("internal error: inconsistent m2m restore"); // internal error
			else {

				OlapSchema schema = context.getSchema();
				OlapBuilderM2M m2m = schema.getOrCreateMany2Many(context, m2mDefinition);

				Builder builder = new Builder(m2mDefinition, toIndexArr, fromIndexArr, m2m);
				builderList.add(builder);
			}
		}
	}

	private int lookupIndexPos(String dimensionName) {
		OlapDimension dimension = lookupDimension(dimensionName);
		// Compares by identity with the dimension looked up by name.
		for (int i = 0; i < resolvedDimensions.length; i++) {
			if (resolvedDimensions[i] == dimension)
				return i;
		}
		throw new CdShouldNotBeHereProgrammingException(dimensionName);
	}

	@Override
	public boolean onNewRow(
			OlapBuilderContext builderContext,
			IOlapBuilderTabularDataDef originalTable,
			IOlapBuilderTabularDataDef tabularData,
			List<IOlapBuilderDataColumnDef> columns,
			@Nullable IOlapBuilderTablePartitionKey key,
			int rowNb,
			IOlapBuilderTableRow factsData
	) {

		if (builderContext.isOfflineWriteOnly()) {
			// nothing to add in offline write-only mode
		}
		else {
			builderContext.assertNotCancelling("add-m2m-facts-row");

			// resolve members
			IOlapBuilderFactMemberLineSolver memberLineSolver = null;
			// A row that cannot be solved either aborts the build with the wrapped error or, when
			// unresolved rows are accepted, is logged and leaves the solver null.
			try {
				memberLineSolver = resolveMembers(builderContext, null, factsData);
			}
			catch (OlapBuilderFactSolveRowError e) {
				if (!isAcceptUnresolvedRows()) {
					throw e.getError();
				}
				logUnresolvedRows(builderContext, e.getDimension(), () -> e.getError().getMessage());
			}

			// A null solver means the row is reported as unresolved, and the method still returns
			// true as it does on every path.
			if (memberLineSolver == null) {
				builderContext.reportUnresolvedRow(null, factsDefinition, tabularData, key, factsData);
				return true;
			}

			// Only a single-line solver gives exactly one member per slot, which addLine indexes
			// directly; rows carrying several members in a slot are rejected.
			if (!(memberLineSolver instanceof OlapBuilderFactMemberSingleLineSolver solver))
				throw new CdRuntimeException("MultiLines , m2m fields, not yet supported in a m2m definition");

			// The same tuple array is passed to each mapping builder in list order.
			for (int ii = 0; ii < this.builderList.size(); ii++) {
				Builder builder = this.builderList.get(ii);
				solver.addLine(builder);
			}
		}
		return true;
	}

	@Override
	public void onTableProcessingCompleted(
			OlapBuilderContext context,
			IOlapBuilderTabularDataDef tabularData
	) {
		// Trimming runs after the base class finishes the table, so all of its rows have already
		// been added.
		super.onTableProcessingCompleted(context, tabularData);
		for (Builder builder : builderList)
			builder.trimToSize();
	}

	@Override
	protected String getFactName() {
		return factsDefinition.getName();
	}

	@Override
	public OlapBuilderManyToManyFacts getFactsDefinition() {
		return factsDefinition;
	}

	public static class Builder {

		/**
		 * Orders members by their dimension's dimensionality index, which gives source keys a
		 * fixed dimension order.
		 */
		final static Comparator<? super OlapMember> M2M_COMPARATOR_M = new Comparator<OlapMember>() {
			@Override
			public int compare(OlapMember o1, OlapMember o2) {
				return Integer.compare(o1.getDimension().getDimensionalityIndex(), o2.getDimension().getDimensionalityIndex());
			}
		};
		/**
		 * Applies the same ordering to dimensions directly.
		 */
		final static Comparator<OlapDimension> M2M_COMPARATOR_D = new Comparator<OlapDimension>() {
			@Override
			public int compare(OlapDimension o1, OlapDimension o2) {
				return Integer.compare(o1.getDimensionalityIndex(), o2.getDimensionalityIndex());
			}
		};

		private final OlapBuilderM2MDef map;
		private final int[] fromIndexArr;
		private final int[] toIndexArr;

		private final OlapBuilderM2M m2m;

		public Builder(
				OlapBuilderM2MDef map,
				int[] toIndexArr,
				int[] fromIndexArr,
				OlapBuilderM2M m2m
		) {
			this.map = map;
			this.fromIndexArr = fromIndexArr;
			this.toIndexArr = toIndexArr;
			this.m2m = m2m;
		}

		public OlapBuilderM2MDef getMap() {
			return map;
		}

		/**
		 * Reads only the configured positions of the tuple; the target list keeps the order of
		 * toIndexArr and is not sorted.
		 */
		public void addLine(OlapMember[] tuple) {
			ArrayList<OlapMember> fromList = new ArrayList<>(fromIndexArr.length);
			for (int i = 0; i < fromIndexArr.length; i++) {
				fromList.add(tuple[fromIndexArr[i]]);
			}
			ArrayList<OlapMember> toList = new ArrayList<>(toIndexArr.length);
			for (int i = 0; i < toIndexArr.length; i++) {
				toList.add(tuple[toIndexArr[i]]);
			}

			// il faut trier les members avec l'index de la dimension
			fromList.sort(M2M_COMPARATOR_M);

			// Sorting makes the key order depend on dimension indexes rather than on the iteration
			// order of the definition's from set.
			this.m2m.add(fromList, toList);
		}

		public void trimToSize() {
			m2m.trimToSize();
		}

	}

}
