package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import org.jetbrains.annotations.Nullable;

/**
 * A measure group named in a flat authorization, optionally qualified by its cube (names compared
 * ignoring the case).
 */
public class OlapRoleFlatQualifiedMeasureGroupName {

    @Nullable
    private final String cubeName;

    private final String measureGroupName;

    public OlapRoleFlatQualifiedMeasureGroupName(@Nullable String cubeName, String measureGroupName) {
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public boolean matches(String cubeName, String measureGroupName) {
        return this.measureGroupName.equalsIgnoreCase(measureGroupName)
            && (this.cubeName == null || this.cubeName.equalsIgnoreCase(cubeName));
    }

    @Override
    public String toString() {
        // Prints e.g. "Sales.Orders", or just "Orders" without a cube.
        return cubeName != null ? cubeName + "." + measureGroupName : measureGroupName;
    }
}
