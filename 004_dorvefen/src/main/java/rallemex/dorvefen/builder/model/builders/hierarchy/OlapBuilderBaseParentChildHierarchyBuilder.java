package rallemex.dorvefen.builder.model.builders.hierarchy;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseParentChildHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Names parent-child levels from a pattern that is either a single name or a comma-separated list
 * of explicit names.
 */
public abstract class OlapBuilderBaseParentChildHierarchyBuilder<T extends IOlapBuilderBaseParentChildHierarchyDef> extends OlapBuilderHierarchyBuilder<T> {

	private static final String LEVEL_NUMBER_TAG = "$L";

	private static final String LEVEL_NAME_SEPARATOR = ",";

	private String[] levelNames;

	public OlapBuilderBaseParentChildHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, T hierarchyDef) {
		super(context, olapDimension, hierarchyDef);
	}

	@Override
	public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
		// Level names must be ready before super.init, which may ask for level names while
		// building the hierarchy.
		String levelName = (((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern());
		levelNames = buildLevelNames(levelName);

		super.init(defaultHierarchy);
	}

	protected String getLevelNameForDepth(int levelPosition) {
		String levelName = getLevelName(levelNames, ((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern(), levelPosition);
		// Ensure that the name is unique

		if (olapHierarchy != null) {
			// A generated name equal to an existing level name is rejected, so a pattern producing
			// repeated names fails on the first duplicate.
			for (OlapLevel olapLevel : olapHierarchy.getLevels()) {
				if (olapLevel.getName(nameContext).equals(levelName)) {
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.LEVEL_PATTERN_DUPLICATED_LEVEL, ((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern(), levelName, olapHierarchy.getName(nameContext));
				}
			}
		}

		return levelName;
	}

	@Nullable
	public static String[] buildLevelNames(String levelName) {
		if (!CdStringUtils.isEmpty(levelName)) {
			if (levelName == null || !levelName.contains(LEVEL_NAME_SEPARATOR)) {
				return null;
			}
			return levelName.split(LEVEL_NAME_SEPARATOR);
		}
		return null;
	}

	public static String getLevelName(String[] levelNames, String levelNamePattern, int levelPosition) {
		// The real level name
		String actualName;

		// An explicit name from the list is used as is; the last one is reused with the position appended
		boolean addPosition2Name = true;
		if (levelNames != null) {
			// Positions past the list reuse the last name; e.g. names {"A","B"} give A, B, then
			// B2, B3 for positions 2 and 3.
			actualName = levelNames[Math.min(levelPosition, levelNames.length - 1)];
			addPosition2Name = levelPosition >= levelNames.length;
		} else {
			actualName = levelNamePattern;
		}
		// If not set, the VERY_DEFAULT_LEVEL_PATTERN_NAME followed by the level position is the level name
		if (CdStringUtils.isEmpty(actualName)) {
			// Empty name falls back to the default prefix plus position, e.g. position 2 gives the
			// prefix followed by "2".
			return OlapBuilderBaseHierarchy.VERY_DEFAULT_LEVEL_PATTERN_NAME + levelPosition;
		} else {
			if (actualName.contains(LEVEL_NUMBER_TAG)) {
				// The tag is replaced by the level position
				return actualName.replace(LEVEL_NUMBER_TAG, Integer.toString(levelPosition));
			} else {
				// Without the tag, the level position is appended to the name if required
				return actualName + String.valueOf(addPosition2Name ? levelPosition : "");
			}
		}
	}
}
