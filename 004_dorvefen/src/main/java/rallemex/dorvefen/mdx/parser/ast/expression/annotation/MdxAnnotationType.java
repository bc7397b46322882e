/*
 * Lists the two annotation kinds, Prop and User.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.annotation;

public enum MdxAnnotationType {

  Prop,
  User;

}
