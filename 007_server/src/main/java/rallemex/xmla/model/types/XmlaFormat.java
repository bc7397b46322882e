package rallemex.xmla.model.types;

/**
 * The Format property of an Execute request.
 */
public enum XmlaFormat {
    Tabular,
    Multidimensional,
    Native
}
