/*
 * Defines a member on a hollow level that records, as base-hierarchy children are added, each
 * child's ancestor at the level's hollow level. It requires every such child to share that same
 * ancestor and forwards fact indexing to it. It always reports itself as fact hollow and
 * structurally fact hollow.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapHollowRegularMember extends OlapNoBaseRegularMember {

	private OlapMember baseMember;

	protected OlapHollowRegularMember(OlapBuilderContext context, OlapLevel hollowLevel, @Nullable OlapMember firstBaseHierarchyParent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
		super(context, hollowLevel, firstBaseHierarchyParent, name, key, propertiesValues);
		this.notHollow = true;
	}

	@Override
	public OlapMember addBaseHierarchyChild(OlapBuilderContext context, OlapMember mainHierChild) {
		super.addBaseHierarchyChild(context, mainHierChild);
		// For a child that already sits on the hollow level, the ancestor found is usually the
		// child itself.
		OlapMember matchingMember = mainHierChild.getAncestor(getLevel().getHollowLevel());
		if (baseMember != null) {
			// Once a base member is stored, a child whose ancestor differs by OlapMember.equal
			// throws, so all base-hierarchy children must map to one ancestor.
			if (!OlapMember.equal(matchingMember, baseMember)) {
				throw new CdShouldNotBeHereProgrammingException();
			}
		}
		baseMember = matchingMember; // the same as mainHierChild in most common situations
		return mainHierChild;
	}

	@Override
	@NotNull
	public OlapMember getFactIndexingMember() {
		// Requires at least one base-hierarchy child to have been added, because baseMember stays
		// null until then.
		return baseMember.getFactIndexingMember();
	}

	@Override
	public boolean isFactHollow() {
		return true;
	}

	@Override
	public boolean isStructuralFactHollow() {
		return true;
	}

	@Override
	void handleFactHollowOnAddChild(OlapBuilderContext context, OlapMember child) {
		// no additional rules to apply
	}

}
