/*
 * Turns a signature array into a set that drops duplicates and keeps first-seen order.
 */
package collections;

import android.content.pm.Signature;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SignatureSets {
    private SignatureSets() {
    }

    public static Set<Signature> toSet(Signature[] signatures) {
        return new LinkedHashSet<>(Arrays.asList(signatures));
    }
}
