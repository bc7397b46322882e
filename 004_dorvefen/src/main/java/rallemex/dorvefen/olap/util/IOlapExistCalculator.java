package rallemex.dorvefen.olap.util;

public interface IOlapExistCalculator {
}
