/*
 * Collects the distinct members of one hierarchy, given as argument 0, that appear in the
 * subselect axes and the slicer, in first-seen order. evalForCluster reads subselect axes with
 * indices 0, 1, 2 and so on until getSubSelectAxis returns null, then reads the slicer.
 * extractAndAdd takes the hierarchy's member from each tuple of a set.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapGetFilterInfoFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "GetFilterInfo";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapGetFilterInfoFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapHierarchy hierarchy = args.toHierarchy(context, 0, false);

		List<OlapMember> members = new ArrayList<>();

		int count = 0;
		while(true) {
			// count is incremented after each read, so the axes are tried in order from 0 until
			// the first missing one.
			OlapTupleSet<OlapTuple> set = args.getSubSelectAxis(context, count++);
			if(set == null) {
				break;
			}

			extractAndAdd(members, set, hierarchy);
		}

		OlapTupleSet<OlapTuple> slicerSet = args.getSlicerSet(context);
		// A null slicer set is allowed; extractAndAdd returns at once for it.
		extractAndAdd(members, slicerSet, hierarchy);

		return OlapSetFactory.instance(members);
	}

	private void extractAndAdd(List<OlapMember> members, @Nullable OlapTupleSet<OlapTuple> set, OlapHierarchy hierarchy) {
		if(set == null) {
			return;
		}

		OlapIterator<OlapTuple> tuples = set.getIterator(false);

		// The iterator is reset before reading so iteration starts at the first tuple.
		tuples.reset();
		OlapTuple tuple;
		while((tuple = tuples.next()) != null) {
			OlapMember member = tuple.getMember(hierarchy);
			// The first tuple with no member on the hierarchy stops reading of this set, and later
			// tuples in it are skipped.
			if(member == null) {
				break;
			}

			// The linear contains check drops repeated members and keeps the first occurrence's
			// position.
			if(!members.contains(member)) {
				members.add(member);
			}
		}
	}
}
