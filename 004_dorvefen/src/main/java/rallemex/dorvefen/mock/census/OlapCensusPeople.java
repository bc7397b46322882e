/*
 * Builds the mock census People dimension from a four-column in-memory table and resolves its
 * level and members into public static fields. createDefinitions must run before initStatics,
 * which looks the dimension up in a cube by peopleDim's name. Its single level identifies each
 * member by two key columns taken together, not by one.
 */
package rallemex.dorvefen.mock.census;

import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.Arrays;
import java.util.List;

public abstract class OlapCensusPeople {

   /**
    * Column names of the two key parts; together they form the key of the people level.
    */
   public static final String PEOPLE_KEY0 = "Key0 People";
   public static final String PEOPLE_KEY1 = "Key1 People";

   public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> peopleDim;

   public static OlapBuilderHierarchyLevel peopleLevel;

   public static OlapDimension DIMENSION;
   public static OlapHierarchy HPEOPLE;
   public static OlapLevel LPEOPLE;
   public static OlapMember DEFAULT;
   public static OlapMember MARC;
   public static OlapMember MARINA;
   public static OlapMember ANAIS;
   public static OlapMember WILLIAM;

   public static void createDefinitions() {
      // Cells map in order to name, first key, second key and e-mail; the first and last rows
      // leave the e-mail cell blank.
      String peopleData =
         "Marc [x], Marc KEY0    , Marc KEY1     ,    \n" +
         "Marina  , Marina KEY0  , Marina KEY1   , person1@mail.example \n" +
         "Anais   , Anais KEY0   , Anais KEY1    , person2@mail.example \n" +
         "William , William KEY0 , William KEY1  ,                   \n";
      String PEOPLE_NAME = "Name";
      String PEOPLE_EMAIL = "E-Mail";

      List<IOlapBuilderDataColumnDef> columns = OlapBuilderDataColumn.createStringColumns(PEOPLE_NAME, PEOPLE_KEY0, PEOPLE_KEY1, PEOPLE_EMAIL);
      OlapBuilderInMemoryLineDataTable peopleTable = OlapBuilderInMemoryLineDataTable.__createWithColumns(OlapCensusCube.ds, "People Data", peopleData, ",", columns);
      // the level key is made of two columns
      peopleLevel = new OlapBuilderHierarchyLevel(
         "L-People",
         null,
         false,
         false,
         Arrays.<IOlapBuilderDataColumnDef>asList(peopleTable.getSelectedColumn(PEOPLE_KEY0), peopleTable.getSelectedColumn(PEOPLE_KEY1)),
         peopleTable.getSelectedColumn(PEOPLE_NAME),
         Arrays.<IOlapBuilderPropertyDef>asList(OlapBuilderProperty.createProperty(PEOPLE_EMAIL, peopleTable.getSelectedColumn(PEOPLE_EMAIL)))
      );
      // A single-level hierarchy; unlike the Location hierarchies, it is given no all-level
      // definition.
      OlapBuilderMultiLevelHierarchy peopleHierarchy = new OlapBuilderMultiLevelHierarchy("H-People", true, peopleLevel);
      peopleDim = OlapBuilderBaseDimension.createMultiLevelDimension(peopleTable, "People", "Census.People", peopleHierarchy);
   }

   public static void initStatics(OlapNameContext nameContext, OlapCube cube) {
      DIMENSION = cube.lookupDimensionByName(nameContext, peopleDim.getName());
      HPEOPLE = DIMENSION.getBaseHierarchy();
      // Found by the level name given in createDefinitions.
      LPEOPLE = HPEOPLE.unfilteredLookupLevelByName(nameContext, "L-People");
      // The member from the first row, bracketed suffix included, becomes DEFAULT; this only
      // stores it in the field and does not call setDefaultMember on the hierarchy.
      DEFAULT = MARC = LPEOPLE.unfilteredLookupMemberByName(nameContext, "Marc [x]");
      MARINA = LPEOPLE.unfilteredLookupMemberByName(nameContext, "Marina");
      ANAIS = LPEOPLE.unfilteredLookupMemberByName(nameContext, "Anais");
      WILLIAM = LPEOPLE.unfilteredLookupMemberByName(nameContext, "William");

      // Checked last, after every lookup, with a new error manager.
      DIMENSION.validateConsistency(new OlapBuilderErrorManager());
   }
}
