package rallemex.dorvefen.olap.goodies.unresolverows;

public class OlapUnresolvedRowsKey {
}
