/*
 * All-member of a category level, named by the caller and keyed by that name as a single string
 * value. It has no parent, always exists and is neutral to bitmaps and fact indexing.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

public class OlapAllCategoryMember extends OlapRegularMember {

	public OlapAllCategoryMember(OlapLevel level, String name) {
		// The key is built from the name, so the name given here is also the member's key value.
		super(null, level, null, name, new OlapSingleValueRegularMemberKey(OlapBuilderInputType.STRING, name), null);
	}

	@Override
	public boolean isAll() {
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
	public boolean existAllways() {
		return true;
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}
}
