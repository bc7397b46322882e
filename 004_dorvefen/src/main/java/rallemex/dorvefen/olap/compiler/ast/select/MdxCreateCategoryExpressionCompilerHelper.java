/*
 * Turns the property list of a category-creating select clause into property objects for a
 * category member or a category hierarchy. Each public method starts from fixed defaults and walks
 * the properties in order. It dispatches on the resolved name, compared without regard to case,
 * and replaces the default with the value from a small private converter. An unknown name, or a
 * value of the wrong literal kind, ends compilation with an OlapCompilationException that carries
 * the category member id.
 */
package rallemex.dorvefen.olap.compiler.ast.select;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryProperties;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryProperty;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import org.jetbrains.annotations.Nullable;

public abstract class MdxCreateCategoryExpressionCompilerHelper {
    /**
     * With null properties, or none listed, the member gets addChildren false. If ADD_CHILDREN
     * appears more than once, the last occurrence wins because each one overwrites the flag.
     */
    public static OlapCategoryMemberProperties compileMemberProperties(final OlapCompilationContext context, String categoryMemberId, final @Nullable MdxSelectCategoryProperties properties) {
        boolean addChildren = false;

        if (properties != null) {
            for (MdxSelectCategoryProperty mdxProperty : properties.getProperties()) {
                if ("ADD_CHILDREN".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    addChildren = compileAddChildrenProperty(context, categoryMemberId, mdxProperty.getValue());
                } else {
                    // Member properties accept only ADD_CHILDREN, so hierarchy names such as
                    // DEFAULT_MEMBER_NAME are rejected here as unknown.
                    throw new OlapCompilationException(context, OlapErrorCode.CAT_MEMBER_PROPERTY_UNKNOWN, categoryMemberId, mdxProperty.getResolvedName());
                }
            }
        }

        return new OlapCategoryMemberProperties(addChildren);
    }

    /**
     * Accepts a boolean literal, a long literal or a string literal. A long counts as true when
     * nonzero, so 2 gives true and 0 gives false. A string is true only for true or yes in any
     * case, so "Yes" gives true while "1" or "on" give false. Any other expression kind, such as
     * an identifier, throws INVALID_ADD_CHILDREN.
     */
    private static boolean compileAddChildrenProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxTrueLiteralExpression) {
            return true;
        } else if (expression instanceof MdxFalseLiteralExpression) {
            return false;
        } else {
            if (expression instanceof MdxLongLiteralExpression longExpression) {
                return longExpression.value() != 0;
            } else if (expression instanceof MdxStringLiteralExpression stringExpression) {
                String svalue = stringExpression.value();
                return "true".equalsIgnoreCase(svalue) || "yes".equalsIgnoreCase(svalue);
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_ADD_CHILDREN, expression.asMdx(), id);
    }

    /**
     * Defaults apply for each property that is not given, and repeated names overwrite earlier
     * values. The level name pattern keeps its ${...} placeholders unexpanded, because this method
     * only stores the text.
     */
    public static OlapCategoryHierarchyProperties compileHierarchyProperties(final OlapCompilationContext context, String categoryMemberId, final @Nullable MdxSelectCategoryProperties properties) {
        String defaultMemberName = "All-M";
        String levelNamePattern = "L - ${hierarchyName} - ${levelDepth}";

        if (properties != null) {
            for (MdxSelectCategoryProperty mdxProperty : properties.getProperties()) {
                if ("DEFAULT_MEMBER_NAME".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    defaultMemberName = compileDefaultMemberNameProperty(context, categoryMemberId, mdxProperty.getValue());
                } else if ("LEVEL_NAME_PATTERN".equalsIgnoreCase(mdxProperty.getResolvedName())) {
                    levelNamePattern = compileLevelNamePatternProperty(context, categoryMemberId, mdxProperty.getValue());
                } else {
                    throw new OlapCompilationException(context, OlapErrorCode.CAT_HIERARCHY_PROPERTY_UNKNOWN, categoryMemberId, mdxProperty.getResolvedName());
                }
            }
        }

        return new OlapCategoryHierarchyProperties(defaultMemberName, levelNamePattern);
    }

    /**
     * Only a string literal is accepted. A name that OlapCaseInsensitiveName.equals treats as
     * matching all is refused with its own error code. Any non-string expression raises
     * INVALID_DEFAULT_MEMBER_NAME with the offending MDX text.
     */
    private static String compileDefaultMemberNameProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression stringExpression) {
            String svalue = stringExpression.value();
            if (OlapCaseInsensitiveName.equals("all", svalue)) {
                throw new OlapCompilationException(context, OlapErrorCode.INVALID_DEFAULT_MEMBER_NAME_ALL, id);
            }
            return svalue;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_DEFAULT_MEMBER_NAME, expression.asMdx(), id);
    }

    /**
     * Any string literal passes unchanged, with no check of its placeholders; other expression
     * kinds throw INVALID_LEVEL_NAME_PATTERN.
     */
    private static String compileLevelNamePatternProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression stringExpression) {
            return stringExpression.value();
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_LEVEL_NAME_PATTERN, expression.asMdx(), id);
    }
}
