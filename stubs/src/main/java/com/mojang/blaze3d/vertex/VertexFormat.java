// Stand-in for Mojang's vertex format (the game is not available here): named elements with byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public class VertexFormat {
    private final Map<String, Integer> offsets = new LinkedHashMap<>();
    private final int vertexSize;

    /** Alternating element names and byte sizes, e.g. ("Position", 12, "Color", 4). */
    VertexFormat(Object... namesAndSizes) {
        int offset = 0;
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            offsets.put((String) namesAndSizes[i], offset);
            offset += (Integer) namesAndSizes[i + 1];
        }
        vertexSize = offset;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of an element inside a vertex; throws when the format lacks it. */
    public int offsetOf(String element) {
        Integer offset = offsets.get(element);
        if (offset == null) throw new IllegalStateException("vertex format " + offsets.keySet() + " has no " + element);
        return offset;
    }

    @Override
    public String toString() {
        return offsets.keySet().toString();
    }
}
