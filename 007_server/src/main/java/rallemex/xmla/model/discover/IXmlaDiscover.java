package rallemex.xmla.model.discover;

/**
 * A row of an XMLA discover (schema) rowset; its columns are the getters annotated with XmlaAnDef.
 */
public interface IXmlaDiscover {
}
