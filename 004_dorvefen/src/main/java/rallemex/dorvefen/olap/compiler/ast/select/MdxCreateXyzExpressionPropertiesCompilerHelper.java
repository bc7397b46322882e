/*
 * Compiles the property list attached to a created member into an OlapCellProperties object.
 * compileProperties walks the properties in order and routes ten well-known names, matched without
 * regard to case, to private converters. Each converter accepts only certain literal or expression
 * kinds and otherwise throws an OlapCompilationException naming the offending MDX and the member
 * id. Every other name is looked up in OlapCellPropertyManager; its value is compiled as a general
 * expression through the context and kept in a list of extra properties. The collected values are
 * passed positionally to the OlapCellProperties constructor.
 */
package rallemex.dorvefen.olap.compiler.ast.select;

import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNameExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxAggrTypeExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxCubeExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectMemberProperties;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectMemberProperty;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.dorvefen.olap.entity.cmember.OlapScopeIsolation;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyManager;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxCreateXyzExpressionPropertiesCompilerHelper {
    public static OlapCellProperties compileProperties(final OlapCompilationContext context, String calcMemberId, final @Nullable MdxSelectMemberProperties<?> properties) {
        // Collects, in the order they appear, the values of properties outside the ten named ones.
        List<OlapCellPropertyValue> xproperties = new ArrayList<>();
        String caption = null;
        String displayFolder = null;
        String associatedMeasureGroup = null;
        List<OlapEntityIdentifier> nonEmptyBehavior = null;
        // Without a VISIBLE or SOLVE_ORDER property, these defaults of 1 and 0 are passed on;
        // every other named property stays null when absent.
        int visible = 1;
        int solveOrder = 0;
        Boolean isCached = null;
        OlapScopeIsolation scopeIsolation = null;
        OlapAggregationType aggregation = null;
        Boolean emptyIsZero = null;

        if (properties != null) {
            for (MdxSelectMemberProperty mdxProperty : properties.getProperties()) {
                // Each match assigns its variable, so a repeated name keeps only its last value,
                // whereas repeated unknown names each add an entry to xproperties.
                String resolvedName = mdxProperty.getResolvedName();

                if ("CAPTION".equalsIgnoreCase(resolvedName)) {
                    caption = compileCaptionProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("DISPLAY_FOLDER".equalsIgnoreCase(resolvedName)) {
                    displayFolder = compileDisplayFolderProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("ASSOCIATED_MEASURE_GROUP".equalsIgnoreCase(resolvedName)) {
                    associatedMeasureGroup = compileAssociatedMeasureGroupProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("NON_EMPTY_BEHAVIOR".equalsIgnoreCase(resolvedName)) {
                    nonEmptyBehavior = compileNonEmptyBehaviorProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("VISIBLE".equalsIgnoreCase(resolvedName)) {
                    visible = compileVisibleProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("SOLVE_ORDER".equalsIgnoreCase(resolvedName)) {
                    solveOrder = compileSolveOrderProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("REQUEST_CACHED".equalsIgnoreCase(resolvedName)) {
                    isCached = compileCachedProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("SCOPE_ISOLATION".equalsIgnoreCase(resolvedName)) {
                    scopeIsolation = compileScopeIsolationProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("AGGREGATION".equalsIgnoreCase(resolvedName)) {
                    aggregation = compileAggregationProperty(context, calcMemberId, mdxProperty.getValue());
                } else if ("EMPTY_IS_ZERO".equalsIgnoreCase(resolvedName)) {
                    emptyIsZero = compileEmptyAsZeroProperty(context, calcMemberId, mdxProperty.getValue());
                } else {
                    // Unrecognized names are not rejected here; compileProperty throws if the cell
                    // property manager does not know the name or marks it read-only.
                    OlapCellPropertyValue property = compileProperty(context, calcMemberId, mdxProperty);
                    xproperties.add(property);
                }
            }
        }

        // The argument order must match the OlapCellProperties constructor. Several neighbors
        // share a type (three Strings, two ints, two Booleans), so a swap would still compile.
        return new OlapCellProperties(caption, displayFolder, associatedMeasureGroup, nonEmptyBehavior, visible, solveOrder, isCached, scopeIsolation, aggregation, emptyIsZero, xproperties);
    }

    /**
     * Gathers candidate text from an aggregation-type token, a string literal, a one-part
     * identifier or a function name. It upper-cases that text, strips a leading AGGR_ and looks up
     * the OlapAggregationType constant of that name. For example, the string "aggr_max" becomes
     * "AGGR_MAX", then "MAX", then valueOf("MAX"). A multi-part identifier, any other expression
     * kind or a name with no matching constant throws INVALID_AGGREGATION_TYPE.
     */
    private static OlapAggregationType compileAggregationProperty(final OlapCompilationContext context, final String id, final MdxExpression expression) {
        String value = null;
        if (expression instanceof MdxAggrTypeExpression aggrTypeExpression) {
            value = aggrTypeExpression.getFirstToken().getLexeme();
        } else if (expression instanceof MdxStringLiteralExpression stringExpression) {
            value = stringExpression.value();
        } else if (expression instanceof MdxIdentifierExpression identifierExpression) {
            if (identifierExpression.getPartCount() == 1) {
                CdMdxIdentifierToken part = identifierExpression.getPart(0);
                value = part.getLexeme();
            }
        } else if (expression instanceof MdxFunctionNameExpression functionNameExpression) {
            value = functionNameExpression.getName();
        }

        if (value != null) {
            value = value.toUpperCase();
        }

        if (value != null && value.startsWith("AGGR_")) {
            value = value.substring("AGGR_".length());
        }

        if (value != null) {
            // valueOf rejects unknown names with IllegalArgumentException; catching it lets the
            // shared error below report the original MDX text.
            try {
                return OlapAggregationType.valueOf(value);
            } catch (IllegalArgumentException e) {
            }
        }

        throw new OlapCompilationException(context, OlapErrorCode.INVALID_AGGREGATION_TYPE, expression.asMdx(), id);
    }

    /**
     * Only a CUBE expression is accepted, and it maps to OlapScopeIsolation.CUBE; anything else
     * throws INVALID_SCOPE_ISOLATION.
     */
    private static OlapScopeIsolation compileScopeIsolationProperty(final OlapCompilationContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxCubeExpression) {
            return OlapScopeIsolation.CUBE;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_SCOPE_ISOLATION, expression.asMdx(), id);
    }

    /**
     * Uses the same coercion as ADD_CHILDREN for category members. Boolean literals are taken
     * directly, a long is true when nonzero, and a string is true for true or yes in any case. So
     * "no" gives false rather than an error.
     */
    private static boolean compileCachedProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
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
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_REQUEST_CACHED, expression.asMdx(), id);
    }

    private static String compileCaptionProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression stringExpression) {
            return stringExpression.value();
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_CAPTION, expression.asMdx(), id);
    }

    private static String compileDisplayFolderProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression stringExpression) {
            return stringExpression.value();
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_DISPLAY_FOLDER, expression.asMdx(), id);
    }

    /**
     * A string literal is taken as is. An identifier qualifies only with exactly one part, whose
     * text is returned, so a one-part identifier is accepted and a two-part one throws.
     */
    private static String compileAssociatedMeasureGroupProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxStringLiteralExpression stringExpression) {
            return stringExpression.value();
        } else if (expression instanceof MdxIdentifierExpression identifierExpression) {
            if (identifierExpression.getPartCount() == 1) {
                return identifierExpression.getLastPartAsString();
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_ASSOCIATED_MEASURE_GROUP, expression.asMdx(), id);
    }

    /**
     * A single identifier yields a one-element list. A set qualifies only if it is non-empty and
     * every element is an identifier that produces a non-null identifier. A set of two measures
     * gives two entries, while a set of one measure and the number 1 collects one entry for two
     * elements and throws. An identifier that yields null falls through to the set test and, not
     * being a set, throws too.
     */
    private static List<OlapEntityIdentifier> compileNonEmptyBehaviorProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxIdentifierExpression) {
            OlapEntityIdentifier mg = getNonEmptyBehaviorMeasure((MdxIdentifierExpression) expression);
            if (mg != null) {
                return Collections.singletonList(mg);
            }
        }
        if (expression instanceof MdxSetExpression setExpr) {
            List<MdxExpression> exprs = setExpr.getExprs();
            List<OlapEntityIdentifier> mgs = new ArrayList<>();
            for (MdxExpression expr : exprs) {
                if (expr instanceof MdxIdentifierExpression) {
                    OlapEntityIdentifier mg = getNonEmptyBehaviorMeasure((MdxIdentifierExpression) expr);
                    if (mg != null) {
                        mgs.add(mg);
                    }
                }
            }
            if (mgs.size() > 0 && mgs.size() == exprs.size()) {
                return mgs;
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_NON_EMPTY_BEHAVIOR, expression.asMdx(), id);
    }

    /**
     * Delegates to the shared identifier conversion of MdxEntityCompiler; the caller treats a null
     * result as invalid.
     */
    private static OlapEntityIdentifier getNonEmptyBehaviorMeasure(final MdxIdentifierExpression idExpr) {
        return MdxEntityCompiler.createOlapIdentifier(idExpr);
    }

    /**
     * A long literal is narrowed with an int cast, keeping only its low 32 bits. A string literal
     * must parse with Integer.parseInt, so "0" gives 0 while "false" or "1.0" throw
     * INVALID_VISIBLE. Unary signs are not handled here, unlike SOLVE_ORDER.
     */
    private static int compileVisibleProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxLongLiteralExpression longExpression) {
            return (int) longExpression.value();
        } else if (expression instanceof MdxStringLiteralExpression) {
            try {
                MdxStringLiteralExpression stringExpression = (MdxStringLiteralExpression) expression;
                String svalue = stringExpression.value();
                return Integer.parseInt(svalue);
            } catch (NumberFormatException e) {
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_VISIBLE, expression.asMdx(), id);
    }

    /**
     * Stricter than REQUEST_CACHED: only true and false literals are accepted, so 1 or the string
     * "true" throw INVALID_EMPTY_IS_ZERO.
     */
    private static boolean compileEmptyAsZeroProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxTrueLiteralExpression) {
            return true;
        } else if (expression instanceof MdxFalseLiteralExpression) {
            return false;
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_EMPTY_IS_ZERO, expression.asMdx(), id);
    }

    /**
     * Accepts a long literal, a numeric string, or a long literal behind a unary plus or minus.
     * The sign comes from the kind of the unary expression's first token. So -5 is read as MINUS
     * applied to 5 and gives -1 * 5 = -5, and +3 gives 3. A sign in front of any other operand, or
     * an unparseable string, throws INVALID_SOLVE_ORDER.
     */
    private static int compileSolveOrderProperty(final OlapCompilationExceptionContext context, final String id, final MdxExpression expression) {
        if (expression instanceof MdxLongLiteralExpression longExpression) {
            return (int) longExpression.value();
        } else if (expression instanceof MdxStringLiteralExpression) {
            try {
                MdxStringLiteralExpression stringExpression = (MdxStringLiteralExpression) expression;
                String svalue = stringExpression.value();
                return Integer.parseInt(svalue);
            } catch (NumberFormatException e) {
            }
        } else if (expression instanceof MdxUnaryOperatorCallExpression expr) {
            MdxExpression operand = expr.operand();
            CdMdxTokenKind kind = expr.getFirstToken().getKind();
            if ((kind == CdMdxTokenKind.MINUS || kind == CdMdxTokenKind.PLUS) && operand instanceof MdxLongLiteralExpression) {
                MdxLongLiteralExpression longOperand = (MdxLongLiteralExpression) operand;
                return (kind == CdMdxTokenKind.MINUS ? -1 : 1) * (int)longOperand.value();
            }
        }
        throw new OlapCompilationException(context, OlapErrorCode.INVALID_SOLVE_ORDER, expression.asMdx(), id);
    }

    /**
     * Resolves a property outside the ten named ones against OlapCellPropertyManager. Unknown
     * names throw CELL_PROPERTY_UNKNOWN_X with the member id; read-only ones throw
     * CELL_PROPERTY_READ_ONLY with only the property name.
     */
    private static OlapCellPropertyValue compileProperty(final OlapCompilationContext context, final String id, final MdxSelectMemberProperty property) {
        OlapCellProperty cellProperty = OlapCellPropertyManager.getProperty(property.getResolvedName());
        if (cellProperty == null) {
            throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_UNKNOWN_X, property.getResolvedName(), id);
        }

        if (cellProperty.isReadOnly()) {
            throw new OlapCompilationException(context, OlapErrorCode.CELL_PROPERTY_READ_ONLY, cellProperty.getName());
        }

        MdxExpression expression = property.getValue();
        // The value may be any expression, so it is compiled fully through the context rather than
        // checked for a literal kind.
        OlapInstr value = context.compile(expression);

        // The value is stored together with the MDX text of the compiled instruction's location
        // range.
        return cellProperty.createValue(value.getLocationRange().mdx(), value);
    }
}
