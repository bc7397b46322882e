package rallemex.common.mdx.scanner;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the names given to the entities of a schema: once written as [name] they must scan as one
 * delimited identifier, so a name is not empty, has no leading/trailing blanks and no control
 * characters (end of lines included).
 */
public abstract class CdMdxNameValidator {

    public static boolean isValidMeasureName(@Nullable final String name) {
        return isValidName(name);
    }

    public static boolean isValidDimensionName(@Nullable final String name) {
        return isValidName(name);
    }

    public static boolean isValidName(@Nullable final String name) {
        // trim strips every char up to a space, so " Sales" or a trailing tab is rejected.
        if (name == null || name.isEmpty() || !name.equals(name.trim())) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            // Interior control chars such as tab or newline are rejected; ']' is accepted.
            if (Character.isISOControl(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
