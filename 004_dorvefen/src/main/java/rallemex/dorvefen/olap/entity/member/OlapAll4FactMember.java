/*
 * Stands for the whole of a non-measures hierarchy where facts are concerned. The member has its
 * own level at depth -1, a fixed no-value key and a name that the name context may replace. It
 * never has a parent, skips the data handler and is neutral to bitmaps and fact indexing.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapAll4FactMember extends OlapRegularMember {

	/**
	 * Used both as the name of the member's private level and as the default member name that
	 * getName passes to the name context.
	 */
	private static final String defaultName = "All-M-4Facts-\u2205";
	private static final OlapMemberKey key = OlapNoValueMemberKey.INSTANCE;

	public OlapAll4FactMember(OlapHierarchy hierarchy) {
		// Each instance builds its own level at depth -1, outside the hierarchy's regular depths.
		super(null,
				new OlapLevel(hierarchy, defaultName, -1, OlapMemberOrderByType.NONE, null, true, true, true), /* No data handler on all-member */
				"All-M-4Facts",
				key);

		// The hierarchy check can only come after super, and it rejects the measures hierarchy.
		if (hierarchy.isMeasures()) {
			throw new RuntimeException("internal error: inconsistent all-member for facts setup");
		}
	}

	@Override
	public boolean isMeasure() {
		return getDimension().isMeasures();
	}

	@Override
	protected boolean useDataHandler() {
		return false;
	}

	@Override
	protected void setParent(OlapMember parent) {
		// Passing null is accepted so that a parent can be cleared, but any real parent throws;
		// getParent always returns null.
		if (parent != null) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	@Override
	@Nullable
	public OlapMember getParent() {
		return null;
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return nameContext.getMemberName(this, defaultName);
	}

	@Override
	public OlapMemberKey getKey() {
		return key;
	}

	@Override
	public boolean isAll() {
		return true;
	}

	@Override
	public boolean isAllForFacts() {
		return true;
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public OlapBitmap getBaseMemberBitmap() {
		return OlapOneBitmap.INSTANCE;
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}
}
