/*
 * Returns a copy of the given packages with this app's own package name added. The list version
 * appends it only when absent and keeps the order, while the set version relies on set semantics.
 * The inputs are not modified.
 */
package io.github.gartarix.tingyu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RearOwnMusicPackages {
    private RearOwnMusicPackages() {}

    static List<Object> list(List<?> packages) {
        List<Object> result = new ArrayList<>(packages);
        if (!result.contains("io.github.gartarix.tingyu")) {
            result.add("io.github.gartarix.tingyu");
        }
        return result;
    }

    static Set<Object> set(Set<?> packages) {
        Set<Object> result = new HashSet<>(packages);
        result.add("io.github.gartarix.tingyu");
        return result;
    }
}
