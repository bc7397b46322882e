/*
 * Defines a member for stats levels, keyed only by its name as a single string value, with no
 * parent and no properties values. It opts out of base-member bookkeeping: it needs no bitmap at
 * member level, always reports the shared one-bitmap as its base bitmap, and ignores the calls
 * that would record base members or fact-indexing members. Its caption is looked up in the
 * schema's localization for the given locale.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapDefaultStatsMember extends OlapRegularMember {

	public OlapDefaultStatsMember(OlapBuilderContext context, OlapLevel level, String name) {
		// Parent and properties values are null; the key is built from the name with the STRING
		// input type.
		super(context, level, null, name, new OlapSingleValueRegularMemberKey(OlapBuilderInputType.STRING, name), null);
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override // on Stats - no base members
	public OlapBitmap getBaseMemberBitmap() {
		return OlapOneBitmap.INSTANCE;
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
		// on Stats - no base members
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
		// on Stats - no base members
	}

	@Override
	@Nullable
	protected String doGetCaption(Locale locale) {
		// The caption depends on the schema reached through the dimension, not on the member name
		// alone.
		OlapSchema schema = getDimension().getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		return localization.getSchemaStatsMemberCaption(locale, this);
	}

}
