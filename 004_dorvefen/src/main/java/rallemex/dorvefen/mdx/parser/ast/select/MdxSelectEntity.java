package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.dorvefen.mdx.parser.ast.MdxEntity;

/**
 * A clause of a SELECT statement (axis, WITH item, property list, ...).
 */
public abstract class MdxSelectEntity extends MdxEntity {
}
