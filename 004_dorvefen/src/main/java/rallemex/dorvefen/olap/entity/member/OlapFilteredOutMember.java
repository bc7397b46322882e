package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import org.jetbrains.annotations.Nullable;

/*
 * Stands in for a filtered-out member without altering it
 */
public class OlapFilteredOutMember extends OlapTerminalMember {

	private final OlapMember underlying;

	protected OlapFilteredOutMember(OlapMember underlying) {
		// The level and parent are copied for construction only; setParent and wantsAddToParent
		// are disabled, so the parent's children are left unchanged.
		super(null, underlying.getLevel(), underlying.getParent(), null, null);
		this.underlying = underlying;
	}

	@Override
	protected boolean useDataHandler() {
		return false; // no data load
	}

	@Override
	protected void setParent(OlapMember parent) {
		// NOOP - do not alter real member
	}

	@Override
	@Nullable
	public OlapMember getParent() {
		return underlying.getParent();
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return underlying.getName(nameContext);
	}

	@Override
	public OlapMemberKey getKey() {
		return underlying.getKey();
	}

	@Override
	protected boolean wantsAddToParent() {
		return false; // NO - do not alter real member
	}

	@Override
	public boolean isFilteredOut() {
		return true;
	}

	@Override
	public String toString() {
		return underlying.toString() + " [filtered-out]";
	}

}
