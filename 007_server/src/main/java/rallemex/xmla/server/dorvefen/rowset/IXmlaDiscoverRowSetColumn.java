/*
 * Adds the column's name, sort position, build-time validation and restrictability to the row
 * contract.
 */
package rallemex.xmla.server.dorvefen.rowset;

public interface IXmlaDiscoverRowSetColumn extends IXmlaDiscoverRowColumn {

    String getName();

    int getPosition();

    void checkConsistency();

    boolean isNotRestrictable();

}
