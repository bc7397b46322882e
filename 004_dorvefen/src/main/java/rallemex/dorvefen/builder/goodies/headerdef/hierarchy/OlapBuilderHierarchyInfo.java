package rallemex.dorvefen.builder.goodies.headerdef.hierarchy;

import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.enums.OlapLevelType;

import org.jetbrains.annotations.Nullable;

/**
 * What the header of a column tells about the hierarchy it belongs to: hierarchy and level names,
 * the role of the column in the level, and the flags of the hierarchy/level/dimension.
 */
public class OlapBuilderHierarchyInfo
{
	private final String name;

	private final String levelName;

	/**
	 * The role of the column in its level: key, name or a named property.
	 */
	private final OlapBuilderLevelInfo property;

	@Nullable
	private final OlapLevelType levelType;

	private final boolean levelUnique;

	private final boolean isDefault;

	/**
	 * Also true when only levelType was given.
	 */
	private final boolean time;

	private final boolean defaultTime;

	private final boolean statistical;

	private final OlapBuilderAllLevelParsedDefinition allLevelDef;

	public OlapBuilderHierarchyInfo( String name, String levelName, OlapBuilderLevelInfo property, @Nullable OlapLevelType levelType, boolean levelUnique, boolean isDefault,
		boolean time, boolean defaultTime, boolean statistical, OlapBuilderAllLevelParsedDefinition allLevelDef )
	{
		this.name = name;
		this.levelName = levelName;
		this.property = property;
		this.levelType = levelType;
		this.levelUnique = levelUnique;
		this.isDefault = isDefault;
		this.time = time;
		this.defaultTime = defaultTime;
		this.statistical = statistical;
		this.allLevelDef = allLevelDef;
	}

	public String getName()
	{
		return name;
	}

	public String getLevelName()
	{
		return levelName;
	}

	public OlapBuilderLevelInfo getProperty()
	{
		return property;
	}

	@Nullable
	public OlapLevelType getLevelType()
	{
		return levelType;
	}

	public boolean isLevelUnique()
	{
		return levelUnique;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public boolean isTime()
	{
		return time;
	}

	public boolean isDefaultTime()
	{
		return defaultTime;
	}

	public boolean isStatistical()
	{
		return statistical;
	}

	public OlapBuilderAllLevelParsedDefinition getAllLevelDef()
	{
		return allLevelDef;
	}
}
