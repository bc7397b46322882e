/*
 * Converts one OLAP tuple into XMLA members, one per position, each with a display-info word
 * computed from its neighbours on the axis. The low 16 bits carry the member's children count,
 * capped at 0xFFFF. Two flags above them mark a member the next tuple drills into and one sharing
 * a parent with the previous tuple's member at the same position. Each member's property values
 * are looked up in the caller's map.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.xmla.model.mddataset.IXmlaMember;
import rallemex.xmla.model.mddataset.IXmlaTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class XmlaTuple implements IXmlaTuple {

	/**
	 * Display info flags set above the 16 bits holding the children count.
	 */
	private final static int MDDISPINFO_DRILLED_DOWN      = 0x0001_0000;
	private final static int MDDISPINFO_SAME_PARENT_AS_PREV = 0x0002_0000;
	/**
	 * Filled once in the constructor in tuple position order, so getMember(idx) matches
	 * tuple.getMember(idx).
	 */
	private              List<XmlaMember> members = new ArrayList<>();

	public XmlaTuple(final OlapNameContext nameContext,
					 final OlapMemberFilter tupleFilter,
					 final Map<OlapMember, OlapMemberPropertyValues> properties,
					 final OlapTuple tuple,
					 @Nullable final OlapTuple prevTuple,
					 @Nullable final OlapTuple nextTuple) {
		final int mcount = tuple.getMemberCount();

		for (int pos = 0; pos < mcount; pos++) {
			final OlapMember member = tuple.getMember(pos);
			final int displayInfo = computeDisplayInfo(tupleFilter,
					member,
					pos,
					prevTuple,
					nextTuple);
			final OlapMemberPropertyValues propertyValues = properties.get(member);

			this.members.add(new XmlaMember(nameContext, member, displayInfo, propertyValues));
		}
	}

	public int size() {
		return this.members.size();
	}

	@Override
	public IXmlaMember getMember(final int idx) {
		return this.members.get(idx);
	}

	@Override
	public List<XmlaMember> getMembers() {
		return this.members;
	}

	/**
	 * Example: a member with 5 children, whose child follows at the same position in the next
	 * tuple and whose parent matches the previous tuple's member's parent, gets 5 | 0x10000 |
	 * 0x20000 = 0x30005, i.e. 196613.
	 */
	private static int computeDisplayInfo(final OlapMemberFilter tupleFilter,
										  final OlapMember member,
										  final int pos,
										  @Nullable final OlapTuple prevTuple,
										  @Nullable final OlapTuple nextTuple) {
		int displayInfo = member.getXmlaChildrenCardinality(tupleFilter);
		// the children count must fit in the low 16 bits
		if (displayInfo > 0xFFFF) {
			displayInfo = 0xFFFF;
		}

		// The neighbouring tuples are read at the same position, so they need at least pos+1
		// members.
		if (nextTuple != null) {
			OlapMember nextMember = nextTuple.getMember(pos);
			OlapMember nextMemberParent = nextMember.getParent();
			if (nextMemberParent != null && member.equals(nextMemberParent)) {
				displayInfo |= MDDISPINFO_DRILLED_DOWN;
			}
		}
		// Both parents must be non-null, so a member without a parent never gets this flag.
		if (prevTuple != null) {
			OlapMember memberParent = member.getParent();
			if (memberParent != null) {
				OlapMember prevMember = prevTuple.getMember(pos);
				OlapMember prevMemberParent = prevMember.getParent();
				if (prevMemberParent != null && memberParent.equals(prevMemberParent)) {
					displayInfo |= MDDISPINFO_SAME_PARENT_AS_PREV;
				}
			}
		}

		return displayInfo;
	}
}
