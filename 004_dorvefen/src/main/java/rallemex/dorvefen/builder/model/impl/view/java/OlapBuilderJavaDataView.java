/*
 * Defines a view whose row logic is user-written Java source, seeded with a template class, plus
 * extra tables listed by id that become cached tables for that code. The ids are serialized, and
 * solveDirectReferences turns them into table definitions, dropping ids that do not resolve. The
 * resolved tables are then added to the view's internal ids and underlyings. onReferenceSolved
 * links them to the main table in the dependency graph and reports an error when the main table is
 * itself listed as cached.
 */
package rallemex.dorvefen.builder.model.impl.view.java;

import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifiers;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.javasimple.OlapBuilderBaseSimpleJavaDataView;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.pub.view.IOlapBuilderViewLogic;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name="javaDataView")
public class OlapBuilderJavaDataView extends OlapBuilderBaseSimpleJavaDataView<IOlapBuilderViewLogic, 
                                                                              OlapBuilderJavaDataView,
                                                                              OlapBuilderJavaDataViewLogic>
{
  /**
   * Overrides getType so this property reports OlapBuilderTabularDataXmlIdentifiers as its type.
   */
  public static final CdProperty CACHED_TABULARDATA_IDS = new CdReadWriteProperty(OlapBuilderJavaDataView.class, "cachedTabularDataIds")
  {
    @Override
    public Class<?> getType()
    {
      return OlapBuilderTabularDataXmlIdentifiers.class;
    }
  };
  
  @XmlElement(name="cachedTabularDataIds")
  protected List<String> cachedTabularDataIds;

  @XmlTransient
  protected List<IOlapBuilderTabularDataDef> cachedTables = Collections.emptyList();

  public OlapBuilderJavaDataView()
  {
    // The default source is a complete class whose package and class names come from packageName()
    // and getJavaClassName(); its onNewRow forwards each main-table row unchanged and returns
    // true.
    javaCode = "package "+packageName()+";\n"+
               "import java.util.*;\n" +
               "import java.lang.*;\n" +
               "import org.joda.time.*;\n" +
               "import rallemex.dorvefen.pub.view.*;\n" +
               "import rallemex.common.collection.CdIComparableList;\n"+
               "\n"+
               "public class "+getJavaClassName()+" implements IOlapBuilderViewLogic\n" +
               "{\n" +
               "//\n"+
               "public "+getJavaClassName()+"(){}\n"+
               "\n"+
               "// Initialize your code here if needed (cached tables are already available)\n" +
               "public void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable)\n" +
               "{\n" +
               "}\n" +
               "\n"+
               "// Called each time a row from the main table is read\n"+
               "// row : should not be cached as after the call the row might not be longer accessible (you can copy it using the context)\n" +
               "public boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainTableRow)\n"+
               "{\n"+
               "// IOlapDataTableRow row = context.copyRow(mainTableRow) or context.newRow();\n"+
               "// row.set( \"viewColName\", mainTableRow.getAsDouble(\"mainTableCol\") * 2.3 );\n" +
               "// context.fireRow(row); \n"+
               "\n" +
               "    context.fireRow(mainTableRow);\n"+
               "    return true; // false to stop\n" +
               "}\n" +
               "\n" +
               "// Called when all reading is done, you can fire generated rows here\n" +
               "public void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables)\n" +
               "{\n" +
               "}\n" +
               "\n"+
               "// Called for each row and cached table, return false to not send the row to the cache\n" +
               "// public boolean onNewCachedRow(IOlapDataTableDef tableDef, IOlapReadOnlyDataRow row)\n" +
               "//{ some internal caching; return false; }\n" +
               "\n" +
               "// uncomment this if you want to manage synchronization on your own (default is true)\n" +
               "// public boolean synchronizeOnRow(){return false;}\n" +
               "}";
  }
  
  @Override
  @Nullable
  public String getHelpUrl()
  {
    return "etl_java";
  }
  
  @Override
  protected String buildJavaClassCode(String javaCode)
  {
    // The stored text is already a whole compilation unit, so it is passed through without
    // wrapping.
    return javaCode;
  }

  @Override
  protected String getJavaClassName()
  {
    // The template declares both the class and its constructor with this name.
    return "CustomJavaView";
  }

  @Override
  public List<String> getInternalTabularDataIds()
  {
    // Cached table ids are appended to the list returned by super, after the base ids.
    List<String> list = super.getInternalTabularDataIds();
    if(cachedTabularDataIds != null)
    {
      list.addAll(cachedTabularDataIds);
    }
    return list;
  }

  @Override
  protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings()
  {
    List<IOlapBuilderTabularDataDef> list = super.getInternalUnderlyings();
    if(cachedTables != null)
    {
      list.addAll(cachedTables);
    }
    return list;
  }

  @Override
  protected OlapBuilderJavaDataViewLogic createLogic()
  {
    return new OlapBuilderJavaDataViewLogic(this);
  }

  @Override
  public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferences(referenceSolver);
    if(cachedTabularDataIds != null)
    {
      // Ids that the solver cannot resolve are filtered out, so cachedTables can be shorter than
      // cachedTabularDataIds.
      cachedTables = cachedTabularDataIds.stream().map(referenceSolver::getTabularData).filter(Objects::nonNull).collect(Collectors.toList()); 
    }
  }

  @Override
  public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
  {
    // Only delegates; cached tables need no column solving at this level.
    super.solveDirectReferencesColumns(referenceSolver);
  }

  @Override
  public void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph)
  {
    super.onReferenceSolved(errorManager, graph);
    if(cacheMainTable() == false) 
    {
      // Because cacheMainTable returns false, each cached table is recorded in the graph together
      // with the main table under this view's name.
      cachedTables.forEach(dataDef->graph.setParentChild(getName(), dataDef, underlying));
    }
    // Example: ids [A, B] with underlying table B triggers the collision error, since B would be
    // both main and cached.
    if(cachedTables != null && cachedTables.indexOf(underlying) != -1)
    {
      errorManager.addError(OlapBuilderErrorCode.DATA_VIEW_CACHED_TABLE_COLLISSION);
    }
  }
  
  private boolean cacheMainTable()
  {
    // Constant false, so the graph-linking branch in onReferenceSolved is always taken.
    return false;
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    // Example: a view named "Sales" reports "Java +Sales".
    return "Java +"+getName();
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderJavaDataView> getValidator()
  {
    return new OlapBuilderJavaDataViewValidator();
  }
}
