package rallemex.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CdObject2IntHollowMapTest {

    @Test
    void putOfAPresentKeyReturnsItsStoredValue() {
        final List<String> names = List.of("a", "b");
        final CdObject2IntHollowMap<String> map = new CdObject2IntHollowMap<>() {
            @Override
            protected int hashOnKey(int idx) {
                return hashOnKey(names.get(idx));
            }

            @Override
            protected int hashOnKey(String k) {
                return mix(k.hashCode());
            }

            @Override
            protected boolean equals(String k, int idx) {
                return k.equals(names.get(idx));
            }
        };
        assertEquals(-1, map.put("a", 0));
        assertEquals(-1, map.put("b", 1));
        // "b" is already there with 1: put keeps it and answers 1, as get does
        assertEquals(1, map.put("b", 1));
        assertEquals(1, map.get("b"));
    }
}
