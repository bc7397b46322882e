package rallemex.dorvefen.olap.entity.id;


public class OlapEntityIdentifier {
}
