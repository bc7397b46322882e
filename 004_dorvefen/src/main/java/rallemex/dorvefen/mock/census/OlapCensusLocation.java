/*
 * Builds the mock census Location dimension from an in-memory comma-separated table, then resolves
 * its runtime objects into public static fields. createDefinitions must run first: it fills
 * locationDim and brgyLevel, and initStatics looks the dimension up in a cube by locationDim's
 * name. Both hierarchies read the same table, and the one city level object is shared by the Admin
 * and Physical hierarchies. initStatics makes each hierarchy's all member its default and ends
 * with a consistency check.
 */
package rallemex.dorvefen.mock.census;

import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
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

import java.util.List;

public abstract class OlapCensusLocation {

   /**
    * Name of the barangay key column, given to createStringColumns like the other column names,
    * which stay local to createDefinitions.
    */
   public static final String C_BRGY_KEY = "Key Barangay";

   /**
    * Set by createDefinitions; initStatics reads only its name, so calling initStatics before
    * createDefinitions fails with a NullPointerException on the getName call.
    */
   public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> locationDim;

   /**
    * The same object is the third level of the Admin hierarchy.
    */
   public static OlapBuilderHierarchyLevel brgyLevel;

   /**
    * Filled only by initStatics; these stay null until it has run against a cube that holds the
    * Location dimension.
    */
   public static OlapDimension DIMENSION;
   public static OlapHierarchy ADMIN;
   public static OlapLevel ALL_LEVEL;
   public static OlapMember ALL;
   public static OlapMember DEFAULT;
   public static OlapLevel REGION;
   public static OlapMember REGION_IX;
   public static OlapMember REGION_X;
   public static OlapMember REGION_XI;
   public static OlapLevel CITY;
   public static OlapMember CAGAYAN_DE_ORO;
   public static OlapMember BUTUAN;
   public static OlapLevel BARANGAY;
   public static OlapMember CAGAYAN_DE_ORO_BRGY_22;
   public static OlapMember CAGAYAN_DE_ORO_BRGY_23;
   public static OlapMember CAGAYAN_DE_ORO_BRGY_24;
   public static OlapMember BUTUAN_BRGY_01;
   public static OlapMember BUTUAN_BRGY_02;
   public static OlapMember OPOL_BRGY_00;

   public static OlapHierarchy PHYS;
   public static OlapMember PHYS_ALL;
   public static OlapLevel PHYS_ISLAND;
   public static OlapMember PHYS_CAMIGUIN;
   public static OlapMember PHYS_MINDANAO;
   public static OlapLevel PHYS_CITY;
   public static OlapMember PHYS_CAGAYAN_DE_ORO;
   public static OlapMember PHYS_BUTUAN;

   public static void createDefinitions() {

      // Each line is one row, and its comma-separated cells map in order to the twelve columns
      // created below, so every line must hold twelve cells. Some rows leave cells blank: the
      // Region IX and Region XI rows have no city, barangay or island, the Opol row has a barangay
      // but no city, and the last row has only an island.
      String adminData =
            "Region IX , Region IX KEY ,                ,                    ,                    ,       ,                         ,                             ,          ,       ,          ,              \n" +
            "Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Tomas Reyvalde     , Type 1, Cagayan de Oro Brgy. 22 , Cagayan de Oro Brgy. 22 KEY , Lito Sanz, Type 2, Mindanao , Mindanao KEY \n" +
            "Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Tomas Reyvalde     , Type 1, Cagayan de Oro Brgy. 23 , Cagayan de Oro Brgy. 23 KEY ,          ,       , Mindanao , Mindanao KEY \n" +
            "Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Tomas Reyvalde     , Type 1, Cagayan de Oro Brgy. 24 , Cagayan de Oro Brgy. 24 KEY ,          ,       , Mindanao , Mindanao KEY \n" +
            "Region X  , Region X KEY  , Butuan         , Butuan KEY         ,                    ,       , Butuan Brgy. 01         , Butuan Brgy. 01 KEY         ,          ,       , Mindanao , Mindanao KEY \n" +
            "Region X  , Region X KEY  , Butuan         , Butuan KEY         ,                    ,       , Butuan Brgy. 02         , Butuan Brgy. 02 KEY         ,          ,       , Mindanao , Mindanao KEY \n" +
            "Region X  , Region X KEY  ,                ,                    ,                    ,       , Opol Brgy. 00           , Opol Brgy. 00 KEY           ,          ,       , Mindanao , Mindanao KEY \n" +
            "Region XI , Region XI KEY ,                ,                    ,                    ,       ,                         ,                             ,          ,       ,          ,              \n" +
            "          ,               ,                ,                    ,                    ,       ,                         ,                             ,          ,       , Camiguin , Camiguin KEY \n";

      String C_REGION = "Region";
      String C_REGION_KEY = "Key Region";
      String C_CITY = "City";
      String C_CITY_KEY = "Key City";
      String C_CITY_MAYOR = "Mayor";
      String C_CITY_GOV_TYPE = "City Gov. Type";
      String C_BRGY = "Barangay";
      String C_BRGY_CAPTAIN = "Captain";
      String C_BRGY_GOV_TYPE = "Brgy. Gov. Type";
      String C_ISLAND = "Island";
      String C_ISLAND_KEY = "Key Island";

      // This order decides which cell goes to which column; reordering these names without
      // reordering every data line shifts values into the wrong columns.
      List<IOlapBuilderDataColumnDef> columns = OlapBuilderDataColumn.createStringColumns(C_REGION, C_REGION_KEY, C_CITY, C_CITY_KEY, C_CITY_MAYOR, C_CITY_GOV_TYPE,
         C_BRGY, C_BRGY_KEY, C_BRGY_CAPTAIN, C_BRGY_GOV_TYPE, C_ISLAND, C_ISLAND_KEY);

      // The table is created on the shared data source OlapCensusCube.ds.
      OlapBuilderInMemoryLineDataTable adminTable = OlapBuilderInMemoryLineDataTable.__createWithColumns(OlapCensusCube.ds, "Admin Data", adminData, ",", columns);

      // Each level takes its name column first, then its key column; the region level has no
      // properties.
      OlapBuilderHierarchyLevel regionLevel = new OlapBuilderHierarchyLevel(C_REGION,
         adminTable.getSelectedColumn(C_REGION),
         adminTable.getSelectedColumn(C_REGION_KEY));

      // The mayor and government type cells of the same row become properties of the city member.
      OlapBuilderHierarchyLevel cityLevel = new OlapBuilderHierarchyLevel(C_CITY,
         adminTable.getSelectedColumn(C_CITY),
         adminTable.getSelectedColumn(C_CITY_KEY),
         OlapBuilderProperty.createProperty("Mayor", adminTable.getSelectedColumn(C_CITY_MAYOR)),
         OlapBuilderProperty.createProperty("Gov. Type", adminTable.getSelectedColumn(C_CITY_GOV_TYPE)));

      brgyLevel = new OlapBuilderHierarchyLevel(C_BRGY,
         adminTable.getSelectedColumn(C_BRGY),
         adminTable.getSelectedColumn(C_BRGY_KEY),
         OlapBuilderProperty.createProperty("Captain", adminTable.getSelectedColumn(C_BRGY_CAPTAIN)),
         OlapBuilderProperty.createProperty("Gov. Type", adminTable.getSelectedColumn(C_BRGY_GOV_TYPE)));

      // Levels are listed top-down under an all level captioned Philippines. The order matters,
      // because initStatics reads these levels by index.
      OlapBuilderMultiLevelHierarchy adminHierarchy = new OlapBuilderMultiLevelHierarchy("Admin", true,
         OlapBuilderAllLevelParsedDefinition.create(null, "Philippines"),
         regionLevel, cityLevel, brgyLevel);

      OlapBuilderHierarchyLevel islandLevel = new OlapBuilderHierarchyLevel(C_ISLAND,
         adminTable.getSelectedColumn(C_ISLAND),
         adminTable.getSelectedColumn(C_ISLAND_KEY));

      // Reuses cityLevel below islandLevel, so here cities roll up to islands instead of regions;
      // the name string must match the lookup in initStatics.
      OlapBuilderMultiLevelHierarchy physHierarchy = new OlapBuilderMultiLevelHierarchy("Physical H.", false, OlapBuilderAllLevelParsedDefinition.create(null, "Philippines"),
         islandLevel, cityLevel);

      // Admin is passed first, and initStatics takes the dimension's base hierarchy as ADMIN while
      // it finds the Physical hierarchy by name.
      locationDim = OlapBuilderBaseDimension.createMultiLevelDimension(adminTable, "Location", "Census.Location", adminHierarchy, physHierarchy);
   }

   public static void initStatics(OlapNameContext nameContext, OlapCube cube) {
      DIMENSION = cube.lookupDimensionByName(nameContext, locationDim.getName());
      ADMIN = DIMENSION.getBaseHierarchy();
      ALL_LEVEL = ADMIN.getAllLevel();
      ALL = ADMIN.getAllMember();
      // Assigns DEFAULT and makes the all member the Admin default in one statement.
      ADMIN.setDefaultMember(DEFAULT = ALL);
      // The indices take 0 as the all level and 1, 2 and 3 as regionLevel, cityLevel and
      // brgyLevel, in the order given to the Admin hierarchy.
      REGION = ADMIN.getLevels().get(1);
      // Unfiltered lookups by member name; each string must equal a name cell in the table,
      // without the padding.
      REGION_IX = REGION.unfilteredLookupMemberByName(nameContext, "Region IX");
      REGION_X = REGION.unfilteredLookupMemberByName(nameContext, "Region X");
      REGION_XI = REGION.unfilteredLookupMemberByName(nameContext, "Region XI");
      CITY = ADMIN.getLevels().get(2);
      CAGAYAN_DE_ORO = CITY.unfilteredLookupMemberByName(nameContext, "Cagayan de Oro");
      BUTUAN = CITY.unfilteredLookupMemberByName(nameContext, "Butuan");
      BARANGAY = ADMIN.getLevels().get(3);
      CAGAYAN_DE_ORO_BRGY_22 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Cagayan de Oro Brgy. 22");
      CAGAYAN_DE_ORO_BRGY_23 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Cagayan de Oro Brgy. 23");
      CAGAYAN_DE_ORO_BRGY_24 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Cagayan de Oro Brgy. 24");
      BUTUAN_BRGY_01 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Butuan Brgy. 01");
      BUTUAN_BRGY_02 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Butuan Brgy. 02");
      OPOL_BRGY_00 = BARANGAY.unfilteredLookupMemberByName(nameContext, "Opol Brgy. 00");

      // Found by name rather than by position; the level names Island and City match C_ISLAND and
      // C_CITY from createDefinitions.
      PHYS = DIMENSION.lookupHierarchyByName(nameContext, "Physical H.");
      PHYS_ALL = PHYS.getAllMember();
      PHYS.setDefaultMember(PHYS_ALL);
      PHYS_ISLAND = PHYS.unfilteredLookupLevelByName(nameContext, "Island");
      PHYS_CAMIGUIN = PHYS_ISLAND.unfilteredLookupMemberByName(nameContext, "Camiguin");
      PHYS_MINDANAO = PHYS_ISLAND.unfilteredLookupMemberByName(nameContext, "Mindanao");
      PHYS_CITY = PHYS.unfilteredLookupLevelByName(nameContext, "City");
      PHYS_CAGAYAN_DE_ORO = PHYS_CITY.unfilteredLookupMemberByName(nameContext, "Cagayan de Oro");
      PHYS_BUTUAN = PHYS_CITY.unfilteredLookupMemberByName(nameContext, "Butuan");

      // Runs last, after all lookups and default-member changes, with a new error manager on each
      // call.
      DIMENSION.validateConsistency(new OlapBuilderErrorManager());
   }

}
