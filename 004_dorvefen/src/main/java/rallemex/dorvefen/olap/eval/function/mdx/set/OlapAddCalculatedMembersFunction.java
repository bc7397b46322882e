package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AddCalculatedMembers(member set): the members of the set followed by the calculated members (of
 * the statement, session and cube) that belong to the levels of these members, in rank order.
 */
public class OlapAddCalculatedMembersFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "AddCalculatedMembers";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

	public OlapAddCalculatedMembersFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapTupleSet<OlapMember> set = args.toMemberSet(context, 0, false);
		List<OlapMember> members = set.asTupleList().getTuples();
		// Only the levels of the given members matter. Calculated members on other levels are left
		// out.
		Set<OlapLevel> levels = new HashSet<>();
		for(OlapMember member : members) {
			levels.add(member.getLevel());
		}

		// Calculated members already in the set are not added a second time.
		Set<OlapMember> present = new HashSet<>(members);
		List<OlapMember> calcMembers = new ArrayList<>();
		for(OlapMember calcMember : args.getAllCalculatedMembers(context)) {
			if(levels.contains(calcMember.getLevel()) && !present.contains(calcMember)) {
				calcMembers.add(calcMember);
			}
		}
		if(calcMembers.isEmpty()) {
			// With nothing to add, the input set itself is returned, not a copy.
			return set;
		}
		// Only the added members are sorted by rank. The members of the input keep their order and
		// come first.
		Collections.sort(calcMembers, OlapMember.RANK_COMPARATOR);

		List<OlapMember> res = new ArrayList<>(members);
		res.addAll(calcMembers);
		return OlapSetFactory.instance(res);
	}
}
