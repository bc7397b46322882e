package rallemex.common.utils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A value chosen in the UI among possible values.
 */
public interface CdEnumerableForUi {

    @Nullable
    String getValue();

    List<String> getPossibleValues();
}
