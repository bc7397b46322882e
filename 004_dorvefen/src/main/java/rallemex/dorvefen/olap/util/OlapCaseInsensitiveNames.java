package rallemex.dorvefen.olap.util;

public class OlapCaseInsensitiveNames {
}
