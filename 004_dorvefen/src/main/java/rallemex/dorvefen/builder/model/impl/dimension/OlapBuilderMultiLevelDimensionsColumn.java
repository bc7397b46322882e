/*
 * Holds one column's name and type string, plus optional dimension, hierarchy and level names. The
 * getters ending in R fall back to the column name when the optional name is null or empty, so a
 * column named Region with no names set yields Region for the dimension, the hierarchy and the
 * level.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.List;

public class OlapBuilderMultiLevelDimensionsColumn
{
	/**
	 * The constants use the field names as property names and are set once in the static block
	 * below.
	 */
	public static final CdProperty NAME;
	public static final CdProperty TYPE;
	public static final CdProperty DIMENSION_NAME;
	public static final CdProperty HIERARCHY_NAME;
	public static final CdProperty LEVEL_NAME;
	public static final CdProperty NAME_PROPOSAL;
	public static final CdProperty USAGES;
  
	static
	{
		Class<OlapBuilderMultiLevelDimensionsColumn> clazz = OlapBuilderMultiLevelDimensionsColumn.class;
		
		NAME = new CdReadWriteProperty(clazz, "name");
		TYPE = new CdReadWriteProperty(clazz, "type");
		DIMENSION_NAME =  new CdReadWriteProperty(clazz, "dimensionName");
		HIERARCHY_NAME =  new CdReadWriteProperty(clazz, "hierarchyName");
		LEVEL_NAME =  new CdReadWriteProperty(clazz, "levelName");
		NAME_PROPOSAL =  new CdReadWriteProperty(clazz, "nameProposal");
		USAGES =  new CdReadWriteProperty(clazz, "usages");
	}

	private String name;
	private String type;
	private String dimensionName;
	private String hierarchyName;
	private String levelName;
	private String nameProposal;
	private List<String> usages;

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getDimensionName()
	{
		return dimensionName;
	}

	public String getHierarchyName()
	{
		return hierarchyName;
	}

	public String getLevelName()
	{
		return levelName;
	}
	
	/**
	 * Returns the same value as getName.
	 */
	public String getColName()
	{
		return name;
	}
	
	/**
	 * Converts the type string by exact constant name; a null type throws NullPointerException and
	 * an unmatched one throws IllegalArgumentException.
	 */
	public OlapBuilderInputType getColType()
	{
		return OlapBuilderInputType.valueOf(type);
	}
	
	public String getDimensionNameR()
	{
		return CdStringUtils.isNotEmpty(dimensionName) ? dimensionName : name;
	}
	
	public String getHierarchyNameR()
	{
		return CdStringUtils.isNotEmpty(hierarchyName) ? hierarchyName : name;
	}
	
	public String getLevelNameR()
	{
		return CdStringUtils.isNotEmpty(levelName) ? levelName : name;
	}
}
