/*
 * Models a statistical dimension whose hierarchies are not read from XML but rebuilt in
 * solveReference, one for each stored hierarchy name, on top of an empty data table named after
 * the dimension. Until solveReference has run, the hierarchy list is empty and the data table id
 * and data view are null. The XML form carries the default member name, the hierarchy names, an
 * optional folder and an optional members behavior. The capability overrides return false or null,
 * so the dimension reports no fact indexing, no time role and no hierarchy lookup by name.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.empty.OlapBuilderEmptyConnection;
import rallemex.dorvefen.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderStatsHierarchy;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.MembersBehavior;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name="statisticalDimension")
public class OlapBuilderStatisticalDimension extends OlapBuilderBaseDimension<OlapBuilderStatsHierarchy>
{
	static
	{
		Class<OlapBuilderStatisticalDimension> clazz = OlapBuilderStatisticalDimension.class;
		
    DEFAULT_MEMBER_NAME = new CdReadWriteProperty(clazz, "statsDefaultMemberName");
    HIERARCHY_NAMES = new CdReadWriteProperty(clazz, "hierarchyNames");
    FOLDER_NAME =  new CdReadWriteProperty(clazz, "folderName");
    MEMBERS_BEHAVIOR =  new CdReadWriteProperty(clazz, "membersBehavior");
	}
	
	public static final CdProperty DEFAULT_MEMBER_NAME;
	public static final CdProperty HIERARCHY_NAMES;
  public static final CdProperty FOLDER_NAME;
	public static final CdProperty MEMBERS_BEHAVIOR;
	
	/**
	 * Excluded from XML; holds the hierarchies created by the last solveReference call.
	 */
	@XmlTransient
	protected final List<OlapBuilderStatsHierarchy> hierarchies = new ArrayList<>();

	/**
	 * The XML attribute is named defaultMemberName, while the CdProperty above uses the field name
	 * statsDefaultMemberName.
	 */
	@XmlAttribute(name="defaultMemberName", required=true)
	private String statsDefaultMemberName;

	@XmlElement(required=true)
	private List<String> hierarchyNames;

	@XmlAttribute(required=false)
	private String folderName;
	
	@XmlAttribute(required=false)
	@Nullable
	private MembersBehavior membersBehavior;
	
	/**
	 * The empty data table created in solveReference; it stays null until then.
	 */
	@XmlTransient
	private OlapBuilderBaseDataTable<OlapBuilderEmptyConnection> datable;
	
	public OlapBuilderStatisticalDimension()
	{
	}
	
	/**
	 * A null varargs array leaves an empty name list; the names are copied into a new list, so
	 * later changes to the caller's array are not seen.
	 */
	public OlapBuilderStatisticalDimension(String name, String defaultMemberName, String... hierarchyNames)
	{
		super(name, name);

		this.statsDefaultMemberName = defaultMemberName;
		this.hierarchyNames = new ArrayList<>();
	  if (hierarchyNames != null)
	  {
	    for (String value : hierarchyNames)
	    {
	      this.hierarchyNames.add(value);
	    }
	  }
  }
	
	public void setDefaultMemberName(String defaultMemberName)
	{
		this.statsDefaultMemberName = defaultMemberName;
	}
	
	@Override
  @Nullable
	public String getUnknownMemberName()
	{
		return null;
	}
	
	@Override
	public boolean isFactIndexing()
	{
		return false;
	}
	
	@Override
	public boolean isIndexingByRange()
	{
		return false;
	}

	@Override
	public boolean isTimeDimension()
	{
		return false;
	}

	@Override
	public boolean isDefaultTimeDimension()
	{
		return false;
	}
	
	@Override
  public boolean withCreateHierarchy()
	{
		return false;
	}
	
	@Override
	public List<OlapBuilderStatsHierarchy> getHierarchies()
	{
		return hierarchies;
	}
	
  /**
   * Returns a new list that skips null and empty names; changing it does not affect the stored
   * names.
   */
  @Override
  public List<String> getHierarchyNames()
  {
    List<String> names = new ArrayList<>();
    if (hierarchyNames != null)
    {
      for (String hierarchyName : hierarchyNames)
      {
        if (CdStringUtils.isNotEmpty(hierarchyName))
        {
          names.add(hierarchyName);
        }
      }
    }
    
    return names;
  }
	
	/**
	 * Stores the given list itself, not a copy, so the caller's later edits are seen by
	 * solveReference.
	 */
	public void setHierarchyNames(List<String> hierarchyNames)
	{
		this.hierarchyNames = hierarchyNames;
	}
	
  /**
   * Returns null for any name, even after solveReference has built hierarchies.
   */
  @Override
  @Nullable
  public IOlapBuilderHierarchyDef getHierarchy(String name)
  {
    return null;
  }

  @Override
  @Nullable
  public String getDataTableId()
  {
    return datable != null ? datable.getId() : null;
  }
  
  @Override
  public IOlapBuilderTabularDataDef getDataView()
  {
    return datable;
  }
  
	@Override
	public IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables)
	{
		return datable;
	}
	
	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies()
	{
		return Collections.emptyList();
	}
	
	@Override
	public boolean changesOnIncrementalLoad()
	{
		return false;
	}

	/**
	 * Clearing first makes repeated calls replace the hierarchies instead of appending duplicates.
	 */
	@Override
	public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView)
	{
		super.solveReference(referenceSolver, dataView);
		
		hierarchies.clear();
		
	  // With no names the method returns with no hierarchies and leaves datable as it was.
	  if (hierarchyNames == null)
	  {
	    return;
	  }
	  
	  datable = OlapBuilderEmptyDataTable.buildEmpty(getName());
	  
		// Only the first name becomes the default hierarchy, so names A, B, C make A the default
		// and B, C not; the loop uses the stored list as it is, including empty names that
		// getHierarchyNames would drop.
		boolean isDefault = true;
		int size = hierarchyNames.size();
		
		for (int ii = 0; ii < size; ii++)
		{
		  String hierarchyName = hierarchyNames.get(ii);
		  
			hierarchies.add(new OlapBuilderStatsHierarchy(folderName, hierarchyName, statsDefaultMemberName, isDefault));
			isDefault = false;
    }
	}
	
  /**
   * Ignores the requested order and returns false; the hierarchies stay in the order of the stored
   * names.
   */
  @Override
  public boolean orderHierarchies(List<String> orderedNames)
  {
    return false;
  }

  @Override
  @Nullable
  public MembersBehavior getMembersBehavior()
  {
    return membersBehavior;
  }
}
