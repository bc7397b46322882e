package rallemex.dorvefen.olap.eval.select.context.sets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.collection.OlapStack;

/**
 * Keeps, per thread, the named sets being evaluated so that a set depending on itself is reported
 * instead of overflowing the stack.
 */
public class OlapSetEvaluationController {
    /**
     * One stack per thread, so threads of a parallel lambda start empty unless given a fork.
     */
    private final ThreadLocal<Deque<OlapSetDeclaration>> evaluating = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Starts the evaluation of the set on this thread.
     */
    public void push(OlapErrorLocation location, OlapSetDeclaration declaration) {
        final Deque<OlapSetDeclaration> stack = evaluating.get();
        // Uses equals on declarations; for example A -> B -> A is reported when A is pushed the
        // second time.
        if (stack.contains(declaration))
            throw new OlapEvaluationException(location, OlapErrorCode.SET_FORMULA_INFINITE_LOOP, declaration.getQualifiedSetName());
        stack.push(declaration);
    }

    /**
     * Must follow every successful push, also on failure, or the next evaluation of that set on
     * this thread would be reported as a loop.
     */
    public void pop() {
        evaluating.get().pop();
    }

    /**
     * A copy of the sets being evaluated by this thread, for the threads of a parallel lambda.
     */
    public OlapStack<OlapSetDeclaration> forkForParallelLambdaProcessing() {
        final OlapStack<OlapSetDeclaration> fork = new OlapStack<>();
        // Oldest first, so the fork ends with the same top as this thread's deque.
        final Iterator<OlapSetDeclaration> it = evaluating.get().descendingIterator();
        while (it.hasNext())
            fork.push(it.next());
        return fork;
    }
}
