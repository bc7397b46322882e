package rallemex.dorvefen.mdx.parser.ast.select;

/**
 * An item of the WITH clause: calculated member, named set, function, category member.
 */
public abstract class MdxSelectWithClause extends MdxSelectEntity {
}
