/*
 * Each new ref takes the next uid from a class-wide AtomicLong that starts at 0 and is safe across
 * threads.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("StaticInitializerReferencesSubClass")
public class S_RequestSubCubeRef extends S_ObjectRef {

    private final static AtomicLong NEXT_UID = new AtomicLong(0);

    public S_RequestSubCubeRef(String __debug) {
        super(__debug, NEXT_UID.getAndIncrement());
    }

}
