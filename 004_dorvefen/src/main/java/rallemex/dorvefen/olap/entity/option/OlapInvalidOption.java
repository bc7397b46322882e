/*
 * Builds an OlapOption from any lexeme through the protected constructor.
 */
package rallemex.dorvefen.olap.entity.option;

public class OlapInvalidOption extends OlapOption {
  public OlapInvalidOption(String lexeme) {
    super(lexeme);
  }
}
