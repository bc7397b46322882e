/*
 * Builds a flat hierarchy in which each row maps to one member directly under the all member. The
 * member is identified only by the value of the first level's name column, used as its key. init
 * resolves the data level from the last level definition, and addToHierarchy looks the value up
 * there. A terminal member is created and registered only when that lookup misses, so repeated
 * values reuse one member.
 */
package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderFlatHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.memory.OlapKeyOnlyMemoryLevelMember;

public class OlapBuilderFlatHierarchyBuilder extends OlapBuilderHierarchyBuilder<OlapBuilderFlatHierarchy> {

	private final String defaultMemberName;

	private OlapLevel dataLevel;

	public OlapBuilderFlatHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, String defaultMemberName, OlapBuilderFlatHierarchy hierarchyDef) {
		super(context, olapDimension, hierarchyDef);

		this.defaultMemberName = defaultMemberName;
	}

	@Override
	public boolean hasColumnDefWithArray() {
		return false;
	}

	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		super.init(defaultHierarchy);

		// The data level comes from the last level definition, while addToHierarchy reads the
		// first one's name column; with a single level these are the same.
		IOlapBuilderHierarchyLevelDef level = CdCollections.last(hierarchyDef.getLevels());

		dataLevel = context.getLevelByName(olapHierarchy, level.getName());
	}

	@Override
	protected OlapMultiLevelHierarchy createHierarchy(boolean hasAllLevel, String allLevelName) {
		OlapMultiLevelHierarchy hierarchy = super.createHierarchy(hasAllLevel, allLevelName);

		hierarchy.setAcceptsCategoryMembers();

		return hierarchy;
	}

	@Override
	public OlapMember addToHierarchy(IOlapBuilderTableRow data) {

		OlapMember allMember = olapHierarchy.getAllMember();
		IOlapBuilderHierarchyLevelDef levelDef = hierarchyDef.getLevels().get(0);

		IOlapBuilderDataColumnDef levelColumnName = levelDef.getNameColumn();
		Comparable memberValue = data.getJavaNativeDataValue(levelColumnName);

		// The cast requires the data level's handler to be an OlapKeyOnlyMemoryLevelMember. The
		// lookup uses the key value alone, so no name check applies.
		OlapKeyOnlyMemoryLevelMember dataHandler = (OlapKeyOnlyMemoryLevelMember) dataLevel.getDataHandler();
		OlapMember member = dataHandler.lookupMemberByKeyValue(memberValue);
		if (member == null) {
			// The key type comes from the hierarchy's name column definition, and the member is
			// created with the all member as parent and null name and properties.
			OlapMemberKey key = OlapMemberKey.create(hierarchyDef.getNameColumnDef().getType(), memberValue);
			member = OlapMemberFactory.createOlapTerminalMember(context, dataLevel, allMember, null, key, null);

			registerMember(dataLevel, member);
		}

		return member;
	}

}
