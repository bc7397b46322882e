package rallemex.dorvefen.olap.entity.scalar;

/**
 * A plain MDX string value.
 */
public class OlapStringEntity<T extends OlapStringEntity<T>> extends OlapAbstractStringEntity<T> {
  private static final long serialVersionUID = 1L;

  public OlapStringEntity(String value) {
    super(value);
  }

  /**
   * Returns a plain OlapStringEntity. A subclass that does not override this gets that type back,
   * not its own.
   */
  @Override
  protected OlapStringEntity create(String text) {
    return new OlapStringEntity<>(text);
  }
}
