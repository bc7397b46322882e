/*
 * Static rules that compute the non-empty behavior of an MDX expression from the behaviors of its
 * operands. Each operator asks its child GFNode nodes for their behavior, using the shared factory
 * context, and combines the results, mostly through merge. A behavior is either zero, one or
 * transparent, or it carries measure-group nodes. merge lets any one win, collapses all-zero to
 * zero and all-transparent to transparent, and otherwise pools the nodes of the rest. Several
 * operators reuse others: minus uses plus, divN and percN use minusN, and iif and both case forms
 * merge their branches.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class S_NonEmptyBehaviorOperator {

    /**
     * The class is abstract and its only constructor is private, so it is never instantiated and
     * is used only through its static methods.
     */
    private S_NonEmptyBehaviorOperator() {
    }

    /**
     * An invalid tuple is logged and rejected. An empty tuple is neutral and gives transparent.
     * Otherwise each member gets a behavior from the factory, and these are merged, so a single
     * member whose behavior is one makes the whole tuple one.
     */
    public static S_NonEmptyBehavior tuple(S_NonEmptyBehaviorFactoryContext context, OlapTuple tuple) throws //
            OlapNonEmptyBehaviorException {

        if (tuple.isKO()) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] inconsistent non-empty-behavior: invalid tuple [" + tuple + "]");
            throw new OlapNonEmptyBehaviorException("inconsistent non-empty-behavior: invalid tuple [" + tuple + "]");
        }
        int count = tuple.getMemberCount();
        if (count == 0) {
            return S_NonEmptyBehavior.transparent();
        }

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();
        for (int ii = 0; ii < count; ii++) {
            OlapMember member = tuple.getMember(ii);
            S_NonEmptyBehavior behavior = S_NonEmptyBehaviorFactory.createForMember(context, member);
            behaviors.add(behavior);
        }

        return merge(behaviors);
    }

    /**
     * Same as tuple but without a validity check; an empty list gives transparent rather than the
     * zero that merge would return for no behaviors.
     */
    public static S_NonEmptyBehavior members(S_NonEmptyBehaviorFactoryContext context, List<OlapMember> members) throws //
            OlapNonEmptyBehaviorException {

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();
        int count = members.size();
        if (count == 0) {
            return S_NonEmptyBehavior.transparent();
        }

        for (int ii = 0; ii < count; ii++) {
            OlapMember member = members.get(ii);
            S_NonEmptyBehavior behavior = S_NonEmptyBehaviorFactory.createForMember(context, member);
            behaviors.add(behavior);
        }

        return merge(behaviors);
    }

    /**
     * Both sides are evaluated and merged. For example, a zero left side and a right side with
     * measure groups gives a behavior built only from the right side's nodes.
     */
    public static S_NonEmptyBehavior plus(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws //
            OlapNonEmptyBehaviorException {

        S_NonEmptyBehavior left_ = left.nonEmptyBehavior(context);
        S_NonEmptyBehavior right_ = right.nonEmptyBehavior(context);

        return merge(Arrays.asList(left_, right_));
    }

    /**
     * Subtraction shares the addition rule.
     */
    public static S_NonEmptyBehavior minus(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws //
            OlapNonEmptyBehaviorException {

        return plus(context, left, right);
    }

    /**
     * Zero is checked first, so zero times one is zero. After that, one acts as the identity: one
     * times transparent returns transparent, where merge would have returned one.
     */
    public static S_NonEmptyBehavior multiply(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws //
            OlapNonEmptyBehaviorException {

        S_NonEmptyBehavior left_ = left.nonEmptyBehavior(context);
        S_NonEmptyBehavior right_ = right.nonEmptyBehavior(context);

        if (left_.isZero() || right_.isZero()) {
            return S_NonEmptyBehavior.zero();
        }

        if (left_.isOne()) {
            return right_;
        }
        if (right_.isOne()) {
            return left_;
        }

        return merge(Arrays.asList(left_, right_));
    }

    /**
     * The result follows the numerator alone; the divisor's behavior is never requested.
     */
    public static S_NonEmptyBehavior divide(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws //
            OlapNonEmptyBehaviorException {

        // N.B.    alternate is not taken into account

        S_NonEmptyBehavior left_ = left.nonEmptyBehavior(context);
        return left_;
    }

    /**
     * With an alternate, the numerator's and alternate's behaviors are merged, and the divisor is
     * still not consulted. A null alternate falls back to the three-argument form.
     */
    public static S_NonEmptyBehavior divide(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right, @Nullable GFNode alternate) throws //
            OlapNonEmptyBehaviorException {

        if (alternate == null) {
            return divide(context, left, right);
        }

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();

        behaviors.add(left.nonEmptyBehavior(context));
        behaviors.add(alternate.nonEmptyBehavior(context));

        return merge(behaviors);
    }

    /**
     * Null entries are skipped. If every entry is null, or the array is empty, merge receives an
     * empty list and returns zero.
     */
    public static S_NonEmptyBehavior coalesceEmpty(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws //
            OlapNonEmptyBehaviorException {

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();
        for (int ii = 0; ii < args.length; ii++) {
            GFNode arg = args[ii];
            if (arg != null) {
                S_NonEmptyBehavior behavior = arg.nonEmptyBehavior(context);
                behaviors.add(behavior);
            }
        }

        return merge(behaviors);
    }

    /**
     * Each entry is dereferenced, so args must not contain null, unlike coalesceEmpty.
     */
    public static S_NonEmptyBehavior addN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws //
            OlapNonEmptyBehaviorException {

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();
        for (int ii = 0; ii < args.length; ii++) {
            GFNode arg = args[ii];
            S_NonEmptyBehavior behavior = arg.nonEmptyBehavior(context);
            // A zero operand adds nothing to the sum and is skipped; if every operand is zero the
            // empty list merges to zero.
            if (behavior.isZero()) {
                continue;
            }
            behaviors.add(behavior);
        }

        return merge(behaviors);
    }

    /**
     * Every operand is kept, including zeros; merge still drops zeros unless all of them are zero.
     * For example, [zero, zero] gives zero, and [zero, X] gives X's nodes.
     */
    public static S_NonEmptyBehavior minusN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws //
            OlapNonEmptyBehaviorException {

        // N.B.    we do neither optimize +-0 nor 0-
        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();
        for (int ii = 0; ii < args.length; ii++) {
            GFNode arg = args[ii];
            S_NonEmptyBehavior behavior = arg.nonEmptyBehavior(context);
            behaviors.add(behavior);
        }

        return merge(behaviors);
    }

    public static S_NonEmptyBehavior divN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws //
            OlapNonEmptyBehaviorException {

        return minusN(context, args);
    }

    public static S_NonEmptyBehavior percN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws //
            OlapNonEmptyBehaviorException {

        return divN(context, args);
    }

    public static S_NonEmptyBehavior range(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws //
            OlapNonEmptyBehaviorException {

        S_NonEmptyBehavior left_ = left.nonEmptyBehavior(context);
        S_NonEmptyBehavior right_ = right.nonEmptyBehavior(context);

        // Only these two cases are defined; for example, zero with transparent, or any operand
        // that carries measure groups, falls through to the error.
        if (left_.isZero() && right_.isZero()) {
            return S_NonEmptyBehavior.zero();
        }
        if (left_.isOne() || right_.isOne()) {
            return S_NonEmptyBehavior.one();
        }

        OlapLoggers.MDX_EVALUATION.warn("[mdx] non-empty-behavior calculation error for range operator");
        throw new OlapNonEmptyBehaviorException("non-empty-behavior calculation error for range operator");
    }

    /**
     * The condition is ignored; both branches may be taken, so their behaviors are merged.
     */
    public static S_NonEmptyBehavior iif(S_NonEmptyBehaviorFactoryContext context, GFNode condition, GFNode then, GFNode otherwise) throws //
            OlapNonEmptyBehaviorException {

        return plus(context, then, otherwise);
    }

    public static S_NonEmptyBehavior searchCase(S_NonEmptyBehaviorFactoryContext context, GFCaseNode.WhenThen[] whenThens, @Nullable GFNode caseElse) throws //
            OlapNonEmptyBehaviorException {

        return conditionalCase(context, whenThens, caseElse);
    }

    /**
     * The switch input is ignored, as only the result branches determine the behavior.
     */
    public static S_NonEmptyBehavior switchCase(S_NonEmptyBehaviorFactoryContext context, GFNode caseInput, GFCaseNode.WhenThen[] whenThens, @Nullable GFNode caseElse) throws //
            OlapNonEmptyBehaviorException {

        return conditionalCase(context, whenThens, caseElse);
    }

    /**
     * Only the then branches and the optional else are merged; the when conditions are not
     * consulted. With no whenThens and no else, the list is empty and the result is zero.
     */
    private static S_NonEmptyBehavior conditionalCase(S_NonEmptyBehaviorFactoryContext context, GFCaseNode.WhenThen[] whenThens, @Nullable GFNode caseElse) throws //
            OlapNonEmptyBehaviorException {

        List<S_NonEmptyBehavior> behaviors = new ArrayList<>();

        for (int ii = 0; ii < whenThens.length; ii++) {
            S_NonEmptyBehavior behavior = whenThens[ii].then.nonEmptyBehavior(context);
            behaviors.add(behavior);
        }

        if (caseElse != null) {
            S_NonEmptyBehavior behavior = caseElse.nonEmptyBehavior(context);
            behaviors.add(behavior);
        }

        return merge(behaviors);
    }

    public static S_NonEmptyBehavior merge(List<S_NonEmptyBehavior> behaviors) {

        // The scan stops at the first one. An empty list has zeroCount 0 equal to its size 0, so
        // it yields zero before the transparent check is reached.
        int transparentCount = 0;
        int zeroCount = 0;
        for (int ii = 0; ii < behaviors.size(); ii++) {
            S_NonEmptyBehavior behavior = behaviors.get(ii);

            if (behavior.isOne()) {
                return S_NonEmptyBehavior.one();
            }
            if (behavior.isZero()) {
                zeroCount++;
            }
            if (behavior.isTransparent()) {
                transparentCount++;
            }
        }

        // all zero => zero
        if (zeroCount == behaviors.size()) {
            return S_NonEmptyBehavior.zero();
        }

        // all transparent => transparent
        if (transparentCount == behaviors.size()) {
            return S_NonEmptyBehavior.transparent();
        }

        // Zero and transparent entries contribute nothing, and the nodes of the rest are
        // concatenated in list order without removing duplicates. For example, [zero, transparent,
        // A(a1), B(b1, b2)] passes [a1, b1, b2] to the factory.
        List<S_NonEmptyBehaviorNode> measureGroups = new ArrayList<>();

        for (S_NonEmptyBehavior behavior : behaviors) {
            if (behavior.isZero() || behavior.isTransparent()) {
                continue;
            }

            measureGroups.addAll(behavior.getNodes());
        }

        return S_NonEmptyBehaviorFactory.createForMeasureGroupRefs(measureGroups);
    }

    /**
     * This is the null-tolerant pair form: a null on one side returns the other unchanged, and if
     * both are null it returns null.
     */
    public static S_NonEmptyBehavior merge(S_NonEmptyBehavior ne1, S_NonEmptyBehavior ne2) {

        if (ne1 == null) {
            return ne2;
        }
        if (ne2 == null) {
            return ne1;
        }

        return merge(Arrays.asList(ne1, ne2));
    }

}
