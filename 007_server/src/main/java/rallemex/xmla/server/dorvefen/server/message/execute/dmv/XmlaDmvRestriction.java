/*
 * Turns the WHERE clause of a parsed DMV SELECT into a tree of restriction objects and tests
 * discover rows against it. fromExpr walks the JSqlParser expression recursively: AND nodes become
 * And, = and <> become Equals and NotEquals with a bracketed column on the left and a literal on
 * the right, and a bare bracketed column becomes Field. accept is then called once per row with
 * the rowset definition, which resolves each column name. Literal nodes only supply values through
 * getValue and fail if asked to filter, while every other node fails if asked for a value.
 */
package rallemex.xmla.server.dorvefen.server.message.execute.dmv;

import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSet;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.ArrayConstructor;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;

import org.jetbrains.annotations.Nullable;

public abstract class XmlaDmvRestriction {

    /**
     * A null expression (no WHERE clause) becomes a restriction that accepts every row; any other
     * operator, such as OR, LIKE or IN, is rejected with a parser exception. For example, WHERE
     * [CUBE_NAME] = 'Sales' AND [CUBE_TYPE] <> 'DIMENSION' becomes And(Equals(Field CUBE_NAME, SV
     * Sales), NotEquals(Field CUBE_TYPE, SV DIMENSION)).
     */
    public static XmlaDmvRestriction fromExpr(@Nullable Expression expr) throws JSQLParserException {
        return switch (expr) {
            case null -> fromNull();
            case EqualsTo eq -> fromEqualsTo(eq);
            case NotEqualsTo neq -> fromNotEqualsTo(neq);
            case AndExpression and -> fromAnd(and);
            case ArrayConstructor arr -> fromArrayConstructor(arr);
            default -> throw new JSQLParserException("Unexpected restriction expression [" + expr + "]");
        };
    }

    /**
     * Only integer and string literals are accepted as comparison values, so a column-to-column
     * comparison like [A] = [B] fails here.
     */
    private static XmlaDmvRestriction fromValueExpr(Expression expr) throws JSQLParserException {
        return switch (expr) {
            case LongValue lv -> fromLongValue(lv);
            case StringValue lv -> fromStringValue(lv);
            default -> throw new JSQLParserException("Unexpected value expression [" + expr + "]");
        };
    }

    private static XmlaDmvRestriction fromNull() {
        return new XmlaDmvRestrictionNop();
    }

    /**
     * Takes a plain Expression so that it can check the operand shape itself: only a one-element
     * bracket list holding a column, such as [CATALOG_NAME], is allowed, and the column name is
     * kept without its brackets.
     */
    private static XmlaDmvRestrictionField fromArrayConstructor(Expression expr) throws JSQLParserException {
        if (expr instanceof ArrayConstructor arr) {
            var items = arr.getExpressions();

            if (items.size() == 1) {
                var item = items.getFirst();
                if (item instanceof Column itemC) {
                    return new XmlaDmvRestrictionField(itemC.getColumnName());
                }
            }
        }

        throw new JSQLParserException("Unexpected (array constructor) restriction expression [" + expr + "]");
    }

    private static XmlaDmvRestrictionEquals fromEqualsTo(EqualsTo expr) throws JSQLParserException {
        var left = fromArrayConstructor(expr.getLeftExpression());
        var right = fromValueExpr(expr.getRightExpression());
        return new XmlaDmvRestrictionEquals(left, right);
    }

    private static XmlaDmvRestrictionNotEquals fromNotEqualsTo(NotEqualsTo expr) throws JSQLParserException {
        var left = fromArrayConstructor(expr.getLeftExpression());
        var right = fromValueExpr(expr.getRightExpression());
        return new XmlaDmvRestrictionNotEquals(left, right);
    }

    /**
     * Both sides go back through fromExpr, so nested ANDs build a binary tree, and a side may
     * itself be a bare field or an equality.
     */
    private static XmlaDmvRestrictionAnd fromAnd(AndExpression expr) throws JSQLParserException {
        var left = fromExpr(expr.getLeftExpression());
        var right = fromExpr(expr.getRightExpression());
        return new XmlaDmvRestrictionAnd(left, right);
    }

    private static XmlaDmvRestrictionLV fromLongValue(LongValue value) {
        return new XmlaDmvRestrictionLV(value.getValue());
    }


    private static XmlaDmvRestrictionSV fromStringValue(StringValue value) {
        return new XmlaDmvRestrictionSV(value.getValue());
    }

    /**
     * Returns true to keep the row; the row set definition supplies column lookup by name for the
     * row's type.
     */
    public abstract boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row);

    /**
     * Only the literal subclasses override this; any call that reaches this version means a
     * non-literal node ended up where a value was expected.
     */
    public Object getValue() {
        throw new RuntimeException("internal error : unexpected value usage");
    }

    private static class XmlaDmvRestrictionNop extends XmlaDmvRestriction {

        public XmlaDmvRestrictionNop() {
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            return true;
        }
    }

    /**
     * Represents a bracketed column name; it is used as the left operand of comparisons and, on
     * its own, as a boolean test.
     */
    private static class XmlaDmvRestrictionField extends XmlaDmvRestriction {
        private final String name;

        public XmlaDmvRestrictionField(String name) {
            this.name = name;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            // A column that the rowset does not define does not filter anything out, so the row is
            // kept.
            var col = rowSetDef.getColumnByName(name);
            if (col == null) {
                return true;
            }

            return col.isTrue(row);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static class XmlaDmvRestrictionAnd extends XmlaDmvRestriction {
        private final XmlaDmvRestriction left;
        private final XmlaDmvRestriction right;

        public XmlaDmvRestrictionAnd(XmlaDmvRestriction left, XmlaDmvRestriction right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            // Both sides are evaluated before combining, so a side that throws still throws even
            // when the other side is already false.
            var leftA = left.accept(rowSetDef, row);
            var rightA = right.accept(rowSetDef, row);

            return leftA && rightA;
        }

        @Override
        public String toString() {
            return left + " AND " + right;
        }
    }

    private static class XmlaDmvRestrictionEquals extends XmlaDmvRestriction {
        private final XmlaDmvRestrictionField left;
        private final XmlaDmvRestriction right;

        public XmlaDmvRestrictionEquals(XmlaDmvRestrictionField left, XmlaDmvRestriction right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            // As with Field, an unknown column name keeps the row instead of raising an error.
            var col = rowSetDef.getColumnByName(left.name);
            if (col == null) {
                return true;
            }

            // The literal is compared as text, so a long value 3 is passed on as "3".
            var restrictionValue = right.getValue().toString();
            // The row is kept only when restrictionMatches returns false, which is the reverse of
            // the NotEquals branch below.
            return !col.restrictionMatches(row, restrictionValue);
        }

        @Override
        public String toString() {
            return left + " == " + right;
        }
    }

    private static class XmlaDmvRestrictionNotEquals extends XmlaDmvRestriction {
        private final XmlaDmvRestrictionField left;
        private final XmlaDmvRestriction right;

        public XmlaDmvRestrictionNotEquals(XmlaDmvRestrictionField left, XmlaDmvRestriction right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            var col = rowSetDef.getColumnByName(left.name);
            if (col == null) {
                return true;
            }

            var restrictionValue = right.getValue().toString();

            // WA for $system.mdschema_levels
            if ("LEVEL_NAME".equals(left.name) && "(All)".equals(restrictionValue) && row instanceof IXmlaMDSchemaLevel rowL) {
                // For this column and value, the decision depends only on the level type and no
                // string comparison is made: every level except the all-level is kept.
                var levelType = rowL.getLevelType();

                return levelType != XmlaLevelType.MDLEVEL_TYPE_ALL;
            }

            // The row is kept exactly when restrictionMatches returns true.
            return col.restrictionMatches(row, restrictionValue);
        }

        @Override
        public String toString() {
            return left + " != " + right;
        }
    }

    /**
     * Holds an integer literal; getValue returns it boxed as a Long.
     */
    private static class XmlaDmvRestrictionLV extends XmlaDmvRestriction {
        private final long value;

        private XmlaDmvRestrictionLV(long value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            // Literals can only appear as the right operand of a comparison, so calling accept on
            // one means the tree was built in the wrong shape.
            throw new RuntimeException("internal error : unexpected filter usage");
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private static class XmlaDmvRestrictionSV extends XmlaDmvRestriction {
        private final String value;

        private XmlaDmvRestrictionSV(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public boolean accept(XmlaDiscoverRowSet rowSetDef, IXmlaDiscover row) {
            throw new RuntimeException("internal error : unexpected filter usage");
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
