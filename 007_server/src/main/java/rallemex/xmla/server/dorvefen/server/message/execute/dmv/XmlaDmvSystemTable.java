/*
 * Maps the lowercase DMV table names accepted in FROM to the discover rowset that answers each
 * one. The table is filled once in a static block with eight entries and never changed afterwards,
 * so lookups need no locking.
 */
package rallemex.xmla.server.dorvefen.server.message.execute.dmv;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class XmlaDmvSystemTable {
    /**
     * Keys must be lowercase, because lookupTable lowercases its argument before the get.
     */
    private static final Map<String, XmlaDmvSystemTable> TABLES = new HashMap<>();

    static {
        TABLES.put("$system.dbschema_catalogs", new XmlaDmvSystemTable("$system.dbschema_catalogs", "DBSCHEMA_CATALOGS"));
        TABLES.put("$system.mdschema_cubes", new XmlaDmvSystemTable("$system.mdschema_cubes", "MDSCHEMA_CUBES"));
        TABLES.put("$system.mdschema_measures", new XmlaDmvSystemTable("$system.mdschema_measures", "MDSCHEMA_MEASURES"));
        TABLES.put("$system.mdschema_kpis", new XmlaDmvSystemTable("$system.mdschema_kpis", "MDSCHEMA_KPIS"));
        TABLES.put("$system.mdschema_dimensions", new XmlaDmvSystemTable("$system.mdschema_dimensions", "MDSCHEMA_DIMENSIONS"));
        TABLES.put("$system.mdschema_hierarchies", new XmlaDmvSystemTable("$system.mdschema_hierarchies", "MDSCHEMA_HIERARCHIES"));
        TABLES.put("$system.mdschema_levels", new XmlaDmvSystemTable("$system.mdschema_levels", "MDSCHEMA_LEVELS"));
        TABLES.put("$system.mdschema_measuregroups", new XmlaDmvSystemTable("$system.mdschema_measuregroups", "MDSCHEMA_MEASUREGROUPS"));
    }

    private final String name;
    private final String rowSet;

    private XmlaDmvSystemTable(String name, String rowSet) {
        this.name = name;
        this.rowSet = rowSet;
    }

    @Nullable
    public static XmlaDmvSystemTable lookupTable(String name) {
        // Returns null for a name that is not registered; fromRequest turns that null into a
        // parser exception.
        return TABLES.get(name.toLowerCase());
    }

    public String getName() {
        return name;
    }

    /**
     * This is the discover rowset name that execute sends in its discover query and also uses to
     * find the rowset definition.
     */
    public String getRowSet() {
        return rowSet;
    }

    @Override
    public String toString() {
        return name + " : " + rowSet;
    }
}
