/*
 * Turns a list of data column definitions into multi-level hierarchy definitions, plus one
 * hierarchy info that describes the whole dimension. parse rejects duplicate columns and parses
 * each column into an OlapBuilderHierarchyInfo. It then groups those infos by hierarchy name in
 * first-seen order and, within each hierarchy, by level name. buildLevels, isDefault and
 * findAllLevelDefInfo each rescan the full info list for one hierarchy. The optional dimension
 * info only adds a member ordering to the levels built.
 */
package rallemex.dorvefen.builder.goodies.headerdef.dimension;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.collection.CdPair;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.dorvefen.builder.goodies.headerdef.hierarchy.OlapBuilderHierarchyInfo;
import rallemex.dorvefen.builder.goodies.headerdef.hierarchy.OlapBuilderHierarchyInfoParser;
import rallemex.dorvefen.builder.goodies.headerdef.hierarchy.OlapBuilderLevelInfo;
import rallemex.dorvefen.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderHierarchiesParser implements IOlapBuilderDefinitionParser<List<IOlapBuilderDataColumnDef>, CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo>> {
	// Used Singleton when not using Definition from XML;
	public static final OlapBuilderHierarchiesParser INSTANCE = new OlapBuilderHierarchiesParser();
	
	/**
	 * When null, or when it has no order-members setting, setOrderMembersByType is not called on
	 * any level.
	 */
	@Nullable
	OlapBuilderXmlDefinitionDimensionInfo dimInfo;
	
	private OlapBuilderHierarchiesParser() {}
	
	public OlapBuilderHierarchiesParser(OlapBuilderXmlDefinitionDimensionInfo dimInfo) {
		this.dimInfo = dimInfo;
	}

	@Override
	public CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo> parse(final List<IOlapBuilderDataColumnDef> dataColumns) {
		// Duplicate columns fail fast with an exception naming the first duplicate, before any
		// column is parsed.
		final IOlapBuilderDataColumnDef firstDuplicatedColumn = CdCollections.findFirstDuplicate(dataColumns);
		if (firstDuplicatedColumn != null) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED, firstDuplicatedColumn.getName());
		}

		final List<IOlapBuilderHierarchyDef> hierarchies = new ArrayList<IOlapBuilderHierarchyDef>(); 
		final List<OlapBuilderHierarchyInfo> headerInfos = new ArrayList<OlapBuilderHierarchyInfo>();
		// headerInfos keeps the column order, which later decides the first hierarchy, the level
		// order and which info wins when several match.
		for (@NotNull final IOlapBuilderDataColumnDef dataColumn : dataColumns) {
			headerInfos.add(OlapBuilderHierarchyInfoParser.INSTANCE.parse(dataColumn));
		}

		// Build unique Hierarchy names
		final List<String> hierarchyNames = new LinkedList<String>();
		CdCollections.apply(headerInfos, new CdAction<OlapBuilderHierarchyInfo>() {
			@Override
			public void apply(OlapBuilderHierarchyInfo olapBuilderHierarchyInfo) {
				final String hierarchyName = olapBuilderHierarchyInfo.getName();
				if (!hierarchyNames.contains(hierarchyName)) {
					hierarchyNames.add(hierarchyName);
				}
			}
		});

		for (final String hierarchyName : hierarchyNames) {
			// Keys are level names in first-seen order, but put overwrites, so each value is the
			// last info of that level; buildLevels takes the level type from it.
			final Map<String, OlapBuilderHierarchyInfo> levelTypes = new LinkedHashMap<String, OlapBuilderHierarchyInfo>();
			CdCollections.apply(headerInfos, new CdAction<OlapBuilderHierarchyInfo>() {
				@Override
				public void apply(OlapBuilderHierarchyInfo headerInfo) {
					if (hierarchyName.equals(headerInfo.getName())) {
						levelTypes.put(headerInfo.getLevelName(), headerInfo);
					}
				}
			});
			boolean isDefaultHierarchy = isDefault(hierarchyName, headerInfos, hierarchyNames);
			List<IOlapBuilderHierarchyLevelDef> levels = buildLevels(levelTypes, hierarchyName, headerInfos);
			OlapBuilderAllLevelParsedDefinition allLevelDef = findAllLevelDefInfo(hierarchyName, headerInfos);
			hierarchies.add(new OlapBuilderMultiLevelHierarchy(hierarchyName, isDefaultHierarchy, allLevelDef, levels));
		}
		
		// At least one column is required: with an empty list, findDimensionInfo falls back to
		// get(0), which throws IndexOutOfBoundsException.
		return new CdPair<List<IOlapBuilderHierarchyDef>, OlapBuilderHierarchyInfo>(hierarchies, findDimensionInfo(headerInfos));
	}

	/**
	 * Builds one level per map entry, in the map's order, by scanning every info whose hierarchy
	 * and level name both match. Key columns are collected in column order, the name column is the
	 * last matching name info, and any other info becomes a property.
	 */
	private List<IOlapBuilderHierarchyLevelDef> buildLevels(Map<String, OlapBuilderHierarchyInfo> levelsNames, String hierarchyName, List<OlapBuilderHierarchyInfo> headerInfos) {
		List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<IOlapBuilderHierarchyLevelDef>();

		for (Map.Entry<String, OlapBuilderHierarchyInfo> levelTypeEntry: levelsNames.entrySet()) {
			List<IOlapBuilderDataColumnDef> keysCol = new ArrayList<IOlapBuilderDataColumnDef>();
			
			IOlapBuilderDataColumnDef nameCol = null;
			boolean isKeyUniqueInLevel = false;
			boolean isNameUniqueInLevel = false;
			List<IOlapBuilderPropertyDef> properties = new ArrayList<IOlapBuilderPropertyDef>();
			
			for (int i = 0; i < headerInfos.size(); i++) {
				OlapBuilderHierarchyInfo hierarchyHeaderInfo = headerInfos.get(i);
				if (hierarchyName.equals(hierarchyHeaderInfo.getName()) && levelTypeEntry.getKey().equals(hierarchyHeaderInfo.getLevelName())) {
					OlapBuilderLevelInfo propertyDef = hierarchyHeaderInfo.getProperty();
					if (propertyDef.isKey()) {
						keysCol.add(propertyDef.asColumn());
					} else if (propertyDef.isName()) {
						nameCol = propertyDef.asColumn();
					} else {
						properties.add(propertyDef.asBuilderProperty());
					}
					// Uniqueness comes only from infos flagged level-unique, and each flag follows
					// its own role, so a unique property column sets neither flag.
					if (hierarchyHeaderInfo.isLevelUnique()) {
						 isKeyUniqueInLevel |= propertyDef.isKey();
						 isNameUniqueInLevel |= propertyDef.isName();
					}
				}
			}

			// With no key column, the name column acts as the key, so its uniqueness carries over;
			// for example, a level with only a unique name column gets both flags true.
			if (isNameUniqueInLevel && keysCol.isEmpty()) { // Name Column just need to be defined as unique when it is being used as level key!
				isKeyUniqueInLevel = true;
			}
			
			OlapBuilderHierarchyInfo value = levelTypeEntry.getValue();
			String levelName = levelTypeEntry.getKey();
			OlapBuilderHierarchyLevel olapLevel = new OlapBuilderHierarchyLevel(levelName, value.getLevelType(), isKeyUniqueInLevel, isNameUniqueInLevel, keysCol, nameCol, properties);
			
			// The ordering from the dimension definition is applied alike to every level of every
			// hierarchy.
			if (dimInfo != null && dimInfo.getOrderMembers() != null) {
				olapLevel.setOrderMembersByType(dimInfo.getOrderMembers());
			}
			
			levels.add(olapLevel);

		}
		
		return levels;
	}

	/**
	 * For example, with hierarchies [A, B] and no flagged column, A is default and B is not. If
	 * only B has a flagged column, B is default and A is not. If both have one, both are default.
	 */
	private boolean isDefault(final String hierarchyName, final List<OlapBuilderHierarchyInfo> headerInfos, final List<String> hierarchyNames) {
		final boolean isExplicitlyDefinedAsDefault = CdCollections.hasElement(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
			@Override
			public boolean accept(@NotNull OlapBuilderHierarchyInfo headerInfo) {
				return headerInfo.getName().equals(hierarchyName) && headerInfo.isDefault();
			}
		});

		// A lone hierarchy is default whatever its flags say.
		if (isExplicitlyDefinedAsDefault || hierarchyNames.size() == 1) {
			return true; 
		}
		
		// If not explicitly defined as Default we only consider it as being default when no other Hierarchy explicitly defined as Default
		// AND this is the first hierarchy!
		
		boolean hasExplicitlyDefinedDefaultHierarchy = CdCollections.hasElement(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
			@Override
			public boolean accept(@NotNull OlapBuilderHierarchyInfo headerInfo) {
				return headerInfo.isDefault();
			}
		});
		
		boolean isFirstHierarchy = hierarchyName.equals(hierarchyNames.get(0));
		
		boolean hierarchyIsDefault = !hasExplicitlyDefinedDefaultHierarchy && isFirstHierarchy;
		return hierarchyIsDefault;
	}

	/**
	 * Skips UNDEFINED entries, so a column without an all-level definition does not hide a later
	 * column of the same hierarchy that has one; returns UNDEFINED when none has one.
	 */
	private OlapBuilderAllLevelParsedDefinition findAllLevelDefInfo(final String hierarchyName, List<OlapBuilderHierarchyInfo> headerInfos) {
		final OlapBuilderHierarchyInfo headerInfo = CdCollections.findFirst(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
			@Override
			public boolean accept(@NotNull OlapBuilderHierarchyInfo headerInfo) {
				return headerInfo.getName().equals(hierarchyName) && !OlapBuilderAllLevelParsedDefinition.UNDEFINED.equals(headerInfo.getAllLevelDef()); 
			}
		});
		
		return headerInfo != null ? headerInfo.getAllLevelDef() : OlapBuilderAllLevelParsedDefinition.UNDEFINED;
	}
	
	/**
	 * Takes the first info flagged default time, time or statistical, in column order; otherwise
	 * the first column's info.
	 */
	private OlapBuilderHierarchyInfo findDimensionInfo(List<OlapBuilderHierarchyInfo> headerInfos) {
		final OlapBuilderHierarchyInfo hierarchyInfo = CdCollections.findFirst(headerInfos, new CdFilter<OlapBuilderHierarchyInfo>() {
			@Override
			public boolean accept(OlapBuilderHierarchyInfo olapBuilderHierarchyInfo) {
				return olapBuilderHierarchyInfo.isDefaultTime() || olapBuilderHierarchyInfo.isTime() || olapBuilderHierarchyInfo.isStatistical();
			}
		});
		
		return hierarchyInfo != null ? hierarchyInfo : headerInfos.get(0);
	}
}
