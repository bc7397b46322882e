/*
 * Top member of a hierarchy level. It holds its own name, its key and optional user-defined
 * property values instead of using the level's data handler. It always exists, never has a parent
 * and uses the one bitmap as its base bitmap.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapScalarEntityFactory;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapAllMember extends OlapRegularMember {

	private final String name;
	private final OlapMemberKey key;
	/**
	 * May be null, and then the member has no user-defined properties at all.
	 */
	private final OlapMemberPropertiesValues propertiesValues;

	protected OlapAllMember(OlapBuilderContext context,
	                        OlapLevel level,
	                        @Nullable String name,
	                        @Nullable OlapMemberKey key) {
		this(context, level, name, key, null);
	}

	protected OlapAllMember(OlapBuilderContext context,
	                        OlapLevel level,
	                        @Nullable String name,
	                        @Nullable OlapMemberKey key,
	                        @Nullable OlapMemberPropertiesValues propertiesValues) {
		super(context, level, null, null, null, null);
		this.propertiesValues = propertiesValues;
		// A null or empty name falls back to the default all-member name.
		this.name = (name == null || name.isEmpty()) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : name;
		// A null key becomes the no-value key, and such a member is not indexed below.
		this.key = key == null ? OlapNoValueMemberKey.INSTANCE : key;

		if (this.key != OlapNoValueMemberKey.INSTANCE) // no need to index
		{
			// The defaulted name is indexed, as getName returns it.
			level.getDataHandler().addIndex(this, this.name, key, null, uniqueHierarchyMemberIndex, null);
		}
	}

	@Override
	protected boolean useDataHandler() {
		return false;
	}

	@Override
	protected void setParent(OlapMember parent) {
		// Passing null is accepted, but any real parent throws, which keeps the member at the top.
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
		return nameContext.getMemberName(this, name);
	}

	@Override
	public OlapMemberKey getKey() {
		return key;
	}

	@Override
	@Nullable
	protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, @Nullable OlapUserDefinedMemberProperty property) {
		if (propertiesValues == null) {
			return null;
		}
		Object valueAsJavaObject = propertiesValues.get(property);
		return valueAsJavaObject == null ? null : OlapScalarEntityFactory.create(valueAsJavaObject);
	}

	@Override
	@Nullable
	protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
		if (propertiesValues == null) {
			return null;
		}
		OlapUserDefinedMemberProperty property = propertiesValues.getProperty(propertyName);
		return getPropertyValue(memberFilter, property);
	}

	@Override
	public boolean hasUserDefinedProperty(String propName) {
		if (propertiesValues == null) {
			return false;
		}
		return propertiesValues.getProperty(propName) != null;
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
