package rallemex.xmla.model.common;

/**
 * Shared constants of the XMLA messages (implemented by the responses).
 */
public interface XmlaConstants {
}
