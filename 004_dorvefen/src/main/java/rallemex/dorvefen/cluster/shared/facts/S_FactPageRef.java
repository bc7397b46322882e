/*
 * Identifies a fact page by a debug label and an id drawn from a counter used only by fact page
 * references.
 */
package rallemex.dorvefen.cluster.shared.facts;

import rallemex.dorvefen.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

public class S_FactPageRef extends S_ObjectRef {
    private static final AtomicLong NEXT_UID = new AtomicLong();

    public S_FactPageRef(String __debug) {
        super(__debug, NEXT_UID.getAndIncrement());
    }
}
