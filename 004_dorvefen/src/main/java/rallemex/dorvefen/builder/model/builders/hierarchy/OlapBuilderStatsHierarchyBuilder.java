package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapNoValueMemberKey;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a statistical hierarchy: a single level holding its default member; the other members
 * are calculated ones (defined by the schema script). No member comes from the rows.
 */
public class OlapBuilderStatsHierarchyBuilder extends OlapBuilderHierarchyBuilder<OlapBuilderStatsHierarchy> {

	private final String defaultMemberName;

	public OlapBuilderStatsHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, String defaultMemberName, OlapBuilderStatsHierarchy hierarchyDef) {
		super(context, olapDimension, hierarchyDef);
		this.defaultMemberName = defaultMemberName;
	}

	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		super.init(defaultHierarchy);
		// Only the first level of the definition is used, and it must exist.
		IOlapBuilderHierarchyLevelDef levelDef = hierarchyDef.getLevels().get(0);
		OlapLevel level = context.getLevelByName(olapHierarchy, levelDef.getName());
		// The default member is created only when it is not already there, so calling init again
		// never adds a second one.
		if (context.lookupMember(level, defaultMemberName) == null) {
			OlapMember member = OlapMemberFactory.createMember(context, hierarchyDef.isDefault(), level, null, defaultMemberName, OlapNoValueMemberKey.INSTANCE, null);
			registerMember(level, member);
		}
	}

	@Override
	public boolean hasColumnDefWithArray() {
		return false;
	}

	@Override
	@Nullable
	public OlapMember addToHierarchy(IOlapBuilderTableRow data) {
		// No row adds a member here: every row gives null.
		return null;
	}
}
