package cn.zennozo.support.runtime.android.libmewutil;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectionSolution {

    private CollectionSolution() {
    }

    /**
     * Builds a map from alternating keys and values, in their order; null values are kept.
     */
    public static <K, V> Map<K, V> generateMap(Object... keysThenValues) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i + 1 < keysThenValues.length; i += 2) {
            map.put(TypeSolution.<K>cast(keysThenValues[i]), TypeSolution.<V>cast(keysThenValues[i + 1]));
        }
        return map;
    }
}
