package rallemex.dorvefen.olap.entity.id;


public abstract class OlapEntityIdentifierPart {
}
