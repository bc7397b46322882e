package rallemex.dorvefen.olap.goodies.incrload;

public class IncrLoadUnresolvedRowsM2Ms {
}
