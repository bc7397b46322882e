/*
 * Holds a user's group IDs; a null list is replaced with an empty one, so groups() never returns
 * null.
 */
package rallemex.dorvefen.server.authentication.azureadb2c.microsoft.graph;

import java.util.ArrayList;
import java.util.List;

public class MSGraphUserInfo {
    private List<String> groups;

    public MSGraphUserInfo(List<String> groups) {
        this.groups = groups != null ? groups : new ArrayList<>();
    }

    public List<String> groups() {
        return groups;
    }
}
