package rallemex.dorvefen.olap.goodies.drillthrough;

public class OlapDrillthroughCollector {
}
