/*
 * Creates a default dimension for a single data column and chooses the dimension kind from the
 * column's input type. Non-date columns become a multi-level dimension with one level ordered
 * ascending by member name. DATE and DATETIME columns go to createTime, which builds a time wizard
 * dimension whose level types are parsed from the level name argument. The class has only static
 * methods and cannot be instantiated.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;

public abstract class OlapBuilderMultiLevelDimensionFactory
{
  /**
   * Fallback level set, returned whenever the level names given to createTimeLevels yield no valid
   * level type.
   */
  private static final OlapLevelType TIME_LEVELS[] = new OlapLevelType[] { OlapLevelType.YEAR,
    																	                       OlapLevelType.QUARTER,
                        										                           OlapLevelType.MONTH,
                     										 			                         OlapLevelType.DAY };

  /**
   * A private constructor on an abstract class leaves only the static methods usable.
   */
  private OlapBuilderMultiLevelDimensionFactory()
  {
  }

  /**
   * Every input type except DATE and DATETIME takes the first branch; levelName names the single
   * level there, but in the time branch it is parsed as a comma-separated list of level types.
   */
  public static OlapBuilderBaseDimension create(String dimensionName, String hierarchyName, String levelName, String tableId, IOlapBuilderDataColumnDef column)
  {
    OlapBuilderInputType colType = column.getType();
    if (colType != OlapBuilderInputType.DATE && colType != OlapBuilderInputType.DATETIME)
    {
      OlapBuilderAllLevelParsedDefinition allLevel = OlapBuilderAllLevelParsedDefinition.create();
      List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();
      
      OlapBuilderHierarchyLevel level = new OlapBuilderHierarchyLevel(levelName, column);
  	  level.setOrderKind(OlapMemberOrderKind.ASC);
  	  level.setOrderMembersByType(OlapMemberOrderByType.BY_NAME);
  	  
  	  levels.add(level);
  	  
  	  OlapBuilderMultiLevelHierarchy hierarchy = new OlapBuilderMultiLevelHierarchy(hierarchyName, true, allLevel, levels);

  	  OlapBuilderMultiLevelDimension dimension = new OlapBuilderMultiLevelDimension();
  	  
      // Each new dimension gets a fresh id before its other properties are set.
      dimension.resetId();
      dimension.setName(dimensionName);
      dimension.setDataTableId(tableId);
      dimension.addHierarchy(hierarchy);

      return dimension;
    }
  	
  	return createTime(dimensionName, hierarchyName, levelName, tableId, column);
  }
  
  private static OlapBuilderBaseDimension createTime(String dimensionName, String hierarchyName, String levelName, String tableId, IOlapBuilderDataColumnDef column)
  {
    OlapBuilderAllLevelParsedDefinition allLevel = OlapBuilderAllLevelParsedDefinition.create();
    
    OlapLevelType[] levels = createTimeLevels(levelName);
    OlapBuilderTimeWizardHierarchy hierarchy = new OlapBuilderTimeWizardHierarchy(hierarchyName, allLevel, true, levels);
    
    OlapBuilderTimeWizardDimension dimension = new OlapBuilderTimeWizardDimension();
    
    dimension.resetId();
    dimension.setName(dimensionName);
    dimension.setDataTableId_(tableId);
    dimension.setTimeWizardColumnRef(OlapBuilderDataColumnRef.asRef(column));
    
    // The time range covers one day ending at the current system time; created at noon, it runs
    // from noon of the previous day.
    LocalDateTime to = new LocalDateTime(new Date());
    LocalDateTime from = to.minusDays(1);
    
    dimension.setFromTo(from, to);
    dimension.addHierarchy(hierarchy);
    
    return dimension;
  }
  
  /**
   * Level type names are matched case-insensitively and ignore surrounding spaces, so " month ,
   * year " gives the same result as "YEAR,MONTH".
   */
  private static OlapLevelType[] createTimeLevels(String levelNames)
  {
    if (CdStringUtils.isEmpty(levelNames))
    {
      return TIME_LEVELS;
    }
    
    String[] levels = levelNames.split(",");
    // split never returns null, and "," alone splits into an empty array, which falls back to the
    // defaults.
    if (levels == null || levels.length == 0)
    {
      return TIME_LEVELS;
    }
    
    List<OlapLevelType> levelTypes = new ArrayList<>();
    for (String level : levels)
    {
      try
      {
        // valueOf throws IllegalArgumentException when no constant matches, and the catch below
        // skips that entry; duplicates such as "day,day" are both kept.
        levelTypes.add(OlapLevelType.valueOf(level.toUpperCase().trim()));
      }
      catch (RuntimeException exception)
      {
        // unknown level names are skipped
      }
    }
    
    // If every entry was unknown, as in "foo,bar", the defaults are used instead of an empty level
    // list.
    if (levelTypes.isEmpty())
    {
      return TIME_LEVELS;
    }
      
    // Sorting by ordinal puts the levels in OlapLevelType declaration order, whatever order the
    // input used.
    levelTypes.sort(Comparator.comparingInt((t) -> t.ordinal()));
    return levelTypes.toArray(new OlapLevelType[levelTypes.size()]);
  }
}
