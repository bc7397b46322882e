/*
 * Wraps another result axis and passes every IResAxis query through to it unchanged. It adds, for
 * each member position within a tuple, a relative nesting depth computed once at construction. The
 * depths are found by walking the tuples in order with a stack of candidate ancestors.
 * getMemberAccessor pairs a tuple's member with its precomputed depth.
 */
package rallemex.dorvefen.server.gvi.utils;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.model.IResAxis;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

public class GviResAxis implements IResAxis {
	private final IResAxis underlying;
	/**
	 * Outer index is the member position within a tuple, inner index is the tuple's position in
	 * the list. It stays empty for an axis without tuples, so accessors must only be used on
	 * non-empty axes.
	 */
	private final ArrayList<TIntArrayList> relativePos = new ArrayList<>();

	public GviResAxis(IResAxis underlying) {
		this.underlying = underlying;
		buildRelativeLevelStructure();
	}

	@Override
	public OlapResAxisName getName() {
		return underlying.getName();
	}

	@Override
	public List<OlapResScopedDimensionProperty> getRequestedProperties() {
		return underlying.getRequestedProperties();
	}

	@Override
	public Map<OlapMember, OlapMemberPropertyValues> getPropertyValues() {
		return underlying.getPropertyValues();
	}

	@Override
	@Nullable
	public IResTuple getAnyTuple() {
		return underlying.getAnyTuple();
	}

	@Override
	public int getTupleCount() {
		return underlying.getTupleCount();
	}

	@Override
	public List<? extends IResTuple> getTuples() {
		return underlying.getTuples();
	}

	/**
	 * The member is fetched from the current tuples each time it is requested, while the depth
	 * comes from the table built at construction.
	 */
	public MemberAccessor getMemberAccessor(final int listPos, final int posInTuple) {
		return new MemberAccessor() {
			@Override
			public IResMember getMember() {
				return getTuples().get(listPos).getMember(posInTuple);
			}

			@Override
			public int getRelativeDepth() {
				return relativePos.get(posInTuple).get(listPos);
			}
		};
	}

	@SuppressWarnings("ConstantConditions")
	public void buildRelativeLevelStructure() {
		List<? extends IResTuple> tuples = getTuples();
		if (tuples.isEmpty()) {
			return;
		}

		relativePos.clear();
		int memberCount = tuples.get(0).getMemberCount();
		for (int tuplePos = 0; tuplePos < memberCount; tuplePos++) {
			Stack<IResMember> parentStack = new Stack<>();
			TIntArrayList relPositions = new TIntArrayList();
			relativePos.add(relPositions);
			for (IResTuple tuple : tuples) {
				IResMember member = tuple.getMember(tuplePos);
				int level = getLevel(parentStack, member);
				relPositions.add(level);
			}
		}
	}

	/**
	 * Pops entries until the top passes isAncestor for the member, then pushes the member and
	 * returns the stack size minus 1 as its depth. If the stack empties, the member becomes a new
	 * root at depth 0.
	 */
	private int getLevel(Stack<IResMember> stack, IResMember member) {
		while (! stack.isEmpty()) {
			if (stack.peek().isAncestor(member)) {
				stack.push(member);
				return stack.size() - 1;
			}
			stack.pop();
		}

		stack.push(member);
		return 0;
	}
}
