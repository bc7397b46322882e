/*
 * Empty common base type for the statement result conversion helpers.
 */
package rallemex.xmla.server.dorvefen.server.engine.helper;

public abstract class XmlaServerHelper {
}
