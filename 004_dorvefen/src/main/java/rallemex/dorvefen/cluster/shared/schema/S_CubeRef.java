package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Reference to a cube definition of a schema.
 */
public class S_CubeRef extends S_ObjectRef {

    /**
     * Uids are counted per class, so two cube refs with the same name are still unequal.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong(0);

    private final String name;

    public S_CubeRef(String name) {
        super(name, NEXT_UID.getAndIncrement());
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
