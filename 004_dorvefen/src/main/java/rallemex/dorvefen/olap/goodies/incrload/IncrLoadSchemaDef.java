package rallemex.dorvefen.olap.goodies.incrload;

public class IncrLoadSchemaDef {
}
