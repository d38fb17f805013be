/*
 * Adds two symbol-to-resource entries to the given map in one call; an existing key is
 * overwritten.
 */
package app.playback;

import java.util.HashMap;

public abstract class PhonemeMapHelper {
    public static void putPhonemePair(int firstResource, HashMap<String, Integer> map, String first, int secondResource, String second) {
        map.put(first, firstResource);
        map.put(second, secondResource);
    }
}
