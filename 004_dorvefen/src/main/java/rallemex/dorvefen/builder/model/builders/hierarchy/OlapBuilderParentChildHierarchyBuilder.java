package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapParentChildHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderCommonExHierarchy;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a parent-child hierarchy from (id, parent id, name, key) rows: a row whose parent is not
 * known yet is kept aside and added once its parent has been read. Levels are created on demand,
 * one per depth, named after the level name pattern of the hierarchy.
 */
public class OlapBuilderParentChildHierarchyBuilder extends OlapBuilderBaseParentChildHierarchyBuilder<IOlapParentChildHierarchyDef> {

	/**
	 * Members built so far, keyed by the id column value. When the first level is the all member,
	 * a root id maps to the all member. Cleared by init so a rebuild starts empty.
	 */
	private final Map<Comparable, OlapMember> membersById = new HashMap<>();

	public OlapBuilderParentChildHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, IOlapParentChildHierarchyDef hierarchyDef) {
		super(context, olapDimension, hierarchyDef);
	}

	@Override
	protected boolean isLevelStructureFixed() {
		// Levels are added while rows are read, one per new depth, so the level structure is not
		// known before loading.
		return false;
	}

	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		super.init(defaultHierarchy);
		membersById.clear();
	}

	@Override
	public boolean hasColumnDefWithArray() {
		return false;
	}

	@Override
	public ILineSorter getLineSorter() {
		return new ILineSorter() {
			@Override
			public boolean mightLoadLine(IOlapBuilderTableRow data) {
				Comparable parentId = data.getJavaNativeDataValue(hierarchyDef.getParentId());
				// A row may be loaded once its parent member exists, or at once when it is a root.
				return isRoot(data, parentId) || membersById.containsKey(parentId);
			}

			@Override
			public void onEndProcessing(List<OlapBuilderBufferDataTableRow> rows, Consumer<IOlapBuilderTableRow> action) {
				// The work list is a copy, so the caller's list is left as it was.
				List<OlapBuilderBufferDataTableRow> pending = new ArrayList<>(rows);
				boolean progress = true;
				// Each pass loads the rows whose parent is now known, including parents loaded
				// earlier in the same pass. It stops when a pass loads nothing, for example on a
				// cycle or a missing parent.
				while (!pending.isEmpty() && progress) {
					progress = false;
					for (Iterator<OlapBuilderBufferDataTableRow> iter = pending.iterator(); iter.hasNext(); ) {
						OlapBuilderBufferDataTableRow row = iter.next();
						if (mightLoadLine(row)) {
							iter.remove();
							action.accept(row);
							progress = true;
						}
					}
				}
				// Rows left over never found their parent, so the first one is reported with its
				// parent id.
				if (!pending.isEmpty()) {
					IOlapBuilderTableRow row = pending.get(0);
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND,
														String.valueOf(row.getJavaNativeDataValue(hierarchyDef.getParentId())), hierarchyDef.getName());
				}
			}

			@Override
			public boolean checkIsCompatible(@Nullable IOlapBuilderDimensionListener.ILineSorter other) {
				// Compatible only when no other sorter is in use.
				return other == null;
			}
		};
	}

	private boolean isRoot(IOlapBuilderTableRow data, @Nullable Comparable parentId) {
		// A row is a root when it has no parent id or names itself as its parent.
		return parentId == null || parentId.equals(data.getJavaNativeDataValue(hierarchyDef.getId()));
	}

	@Override
	@Nullable
	public OlapMember addToHierarchy(IOlapBuilderTableRow data) {
		Comparable id = data.getJavaNativeDataValue(hierarchyDef.getId());
		// Rows without an id are skipped.
		if (id == null) {
			return null;
		}
		OlapMember member = membersById.get(id);
		// A repeated id returns the first member built; the name and key of later rows are
		// ignored.
		if (member != null) {
			return member;
		}
		Comparable parentId = data.getJavaNativeDataValue(hierarchyDef.getParentId());
		OlapMember allMember = olapHierarchy.getAllMember();
		OlapMember parent;
		if (isRoot(data, parentId)) {
			// Roots collapse onto the all member instead of getting their own member.
			if (hierarchyDef.isFirstLevelAll() && allMember != null) {
				membersById.put(id, allMember);
				return allMember;
			}
			parent = allMember;
		} else {
			parent = membersById.get(parentId);
			if (parent == null) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACTS_MEMBER_KEY_NOT_FOUND, String.valueOf(parentId), hierarchyDef.getName());
			}
		}
		// Roots go to depth 1 when there is an all member, else to depth 0; a child sits one below
		// its parent, so a parent at depth 2 gives depth 3.
		OlapLevel level = getOrCreateLevel(parent == null || parent.isAll() ? (allMember != null ? 1 : 0) : parent.getLevel().getDepth() + 1);

		IOlapBuilderDataColumnDef keyColumn = hierarchyDef.getMemberKey();
		String name = toMemberName(data.getJavaNativeDataValue(hierarchyDef.getMemberName()));
		OlapMemberKey key = OlapMemberKey.create(keyColumn.getType(), data.getJavaNativeDataValue(keyColumn));
		// With no name value, the id as text is used as the member name.
		member = OlapMemberFactory.createMember(context, hierarchyDef.isDefault(), level, parent, name != null ? name : String.valueOf(id), key,
												addPropertiesValues(hierarchyDef, level, data));
		registerMember(level, member);
		membersById.put(id, member);
		return member;
	}

	private OlapLevel getOrCreateLevel(int depth) {
		OlapLevel level = olapHierarchy.getLevelAtDepth(depth);
		if (level == null) {
			boolean hasAll = olapHierarchy.getAllMember() != null;
			// With an all member, depth 1 asks for name 1; without one, depth 0 also asks for name
			// 1. The first real level always gets the same name.
			String levelName = getLevelNameForDepth(hasAll ? depth : depth + 1);
			OlapMemberOrderByType orderBy = hierarchyDef instanceof OlapBuilderCommonExHierarchy exHierarchy
											? exHierarchy.getOrderMembersByType() : OlapMemberOrderByType.NONE;
			level = new OlapLevel(context.getMode(), olapHierarchy, levelName, depth, null, false, orderBy, null, null,
								  true, false, false, false, false, false, true, false, null, false, null, null);
			olapHierarchy.addLevel(level);
		}
		return level;
	}
}
