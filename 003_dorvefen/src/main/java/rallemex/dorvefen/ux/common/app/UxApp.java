package rallemex.dorvefen.ux.common.app;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.url.UxUrl;

/**
 * One entry of the application switcher.
 */
@SuppressWarnings("unused")
public class UxApp implements UxSerializable {

    /**
     * Public final fields: set once by the constructor and read directly, with no getters.
     */
    public final String id;
    public final String caption;
    public final UxUrl url;
    public final boolean enabled;

    public UxApp(String id, String caption, UxUrl url, boolean enabled) {
        this.id = id;
        this.caption = caption;
        this.url = url;
        this.enabled = enabled;
    }
}
