/*
 * Produces schema-rowset beans describing every cell property that OlapCellPropertyManager knows
 * of. Each bean is tagged as a cell property type and stamped with the caller's catalog, cube,
 * dimension, hierarchy and level names. The class holds no state.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaPropertyBean;
import rallemex.xmla.model.types.XmlaPropertyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCellPropertyManager {

    /**
     * No fields are set, so any instance behaves the same.
     */
    public XmlaCellPropertyManager() {
        // DO nothing
    }

    /**
     * The catalog, cube, dimension, hierarchy and level arguments are not used to filter. They are
     * copied as given into every bean, and null values pass straight through. Each call returns a
     * new list with one bean per property, in the order OlapCellPropertyManager returns them.
     */
    public List<XmlaMDSchemaPropertyBean> getAllProperties(String catalogName,
                                                           @Nullable String cubeName,
                                                           @Nullable String dimensionUniqueName,
                                                           @Nullable String hierarchyUniqueName,
                                                           @Nullable String levelUniqueName) {
        List<XmlaMDSchemaPropertyBean> properties = new ArrayList<XmlaMDSchemaPropertyBean>();

        for (OlapCellProperty cellProperty : OlapCellPropertyManager.getAllProperties()) {
            properties.add(new XmlaMDSchemaPropertyBean(catalogName,
                                                        cubeName,
                                                        dimensionUniqueName,
                                                        hierarchyUniqueName,
                                                        levelUniqueName,
                                                        XmlaPropertyType.MDPROP_CELL,
                                                        cellProperty.getName(),
                                                        cellProperty.getXmlaType()));
        }
        // An empty property set gives an empty list rather than null.
        return properties;
    }

}
