/*
 * Collects OLAP members in insertion order and serves each one by position through the
 * S_MemberList accessors, which read the hierarchy index, level depth, names and member index from
 * the member itself. When built with duplicate checking, add skips a member already present by
 * equals.
 */
package rallemex.dorvefen.cluster.master.common;

import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public final class M_MemberList implements S_MemberList {

	private final ArrayList<OlapMember> members;

	/**
	 * True when checkContains was false; add then appends without scanning, so duplicates are
	 * kept.
	 */
	private final boolean addAllways;

	public M_MemberList(boolean checkContains) {
		this.addAllways = !checkContains;
		this.members = new ArrayList<>();
	}

	public void add(OlapMember member) {
		// contains is a linear scan, so filling a checked list of n members costs about n squared
		// comparisons.
		if (addAllways || !members.contains(member)) {
			members.add(member);
		}
	}

	@Override
	public int getMemberCount() {
		return members.size();
	}

	public OlapMember getMember(int index) {
		return members.get(index);
	}

	@Override
	public int getHierIdx(int index) {
		// Every index accessor goes through ArrayList.get and throws IndexOutOfBoundsException
		// outside 0 to getMemberCount() minus one.
		OlapMember member = members.get(index);
		return member.getTupleDimensionalityIndex();
	}

	@Override
	public Integer getLevelIdx(int index) {
		OlapMember member = members.get(index);
		OlapLevel level = member.getLevel();
		return level.getDepth();
	}

	@Nullable
	@Override
	public String getHierName(int index) {
		OlapMember member = members.get(index);
		OlapHierarchy hierarchy = member.getHierarchy();
		return hierarchy.getNameX();
	}

	@Override
	public int getMemberIdx(int index) {
		OlapMember member = members.get(index);
		return member.getUniqueHierarchyMemberIndex();
	}

	@Nullable
	@Override
	public String getMemberName(int index) {
		OlapMember member = members.get(index);
		return member.getNameX();
	}
}
