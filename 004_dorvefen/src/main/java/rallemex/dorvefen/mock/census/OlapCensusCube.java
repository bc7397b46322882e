package rallemex.dorvefen.mock.census;

import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * The census cube used by the tests: its in-memory data source, the definitions of its dimensions
 * (location, people) and their entities once built.
 */
public abstract class OlapCensusCube {

   public static final String NAME = "Census";

   /**
    * Mutable static: each createDefinitions call replaces it, so every test sees the data source
    * of the latest call.
    */
   public static OlapBuilderInMemoryDataSource ds;

   public static void createDefinitions() {
      // Assigned first, so it is already set while the location and people definitions are
      // created.
      ds = new OlapBuilderInMemoryDataSource("Census Data");
      OlapCensusLocation.createDefinitions();
      OlapCensusPeople.createDefinitions();
   }

   /**
    * Separate from createDefinitions: it takes the built cube, so it can only run once that cube
    * exists.
    */
   public static void initStatics(OlapNameContext nameContext, OlapCube cube) {
      OlapCensusLocation.initStatics(nameContext, cube);
      OlapCensusPeople.initStatics(nameContext, cube);
   }
}
