package rallemex.dorvefen.olap.goodies.codecompletion;

public class OlapCodeCompletionCellPropertiesContextInfo {
}
