/*
 * Unchecked exception naming one or more required options that were not supplied.
 */
package me.zzp.am.ex;

import java.util.Arrays;
import java.util.List;

public class MissingRequiredException extends RuntimeException {
    public MissingRequiredException(String... options) {
        this(Arrays.asList(options));
    }

    public MissingRequiredException(List<String> options) {
        // Names are joined with commas and the verb follows the count, so [a, b] gives "a, b are
        // required".
        super(String.format("%s %s required", String.join(", ", options),
                options.size() <= 1 ? "is" : "are"));
    }
}
