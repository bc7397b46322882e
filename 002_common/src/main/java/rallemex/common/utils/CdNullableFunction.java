/*
 * Function whose apply result may be null.
 */
package rallemex.common.utils;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CdNullableFunction<T, R> {

    @Nullable
    R apply(T t);
}
