package rallemex.common.utils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CdDefaultEnumerableForUi implements CdEnumerableForUi {

    @Nullable
    private final String value;
    private final List<String> possibleValues;

    public CdDefaultEnumerableForUi(@Nullable final String value, final List<String> possibleValues) {
        this.value = value;
        // The list is kept as given and the value is not checked against it.
        this.possibleValues = possibleValues;
    }

    @Override
    @Nullable
    public String getValue() {
        return value;
    }

    @Override
    public List<String> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public String toString() {
        // A null value shows as "null".
        return String.valueOf(value);
    }
}
