/*
 * Base for a named action on a service. The name selects the translation keys for caption and
 * description, and subclasses supply execute.
 */
package rallemex.dorvefen.olap.service;

import rallemex.dorvefen.babylon.OlapBabylonService;

public abstract class GviServiceAction<SERVICE extends GviService> {
    private final String name;
    private final String styleName;

    public GviServiceAction(String name, String styleName) {
        this.name = name;
        this.styleName = styleName;
    }

    public String getName() {
        return name;
    }

    public String getCaption(OlapBabylonService babylon) {
        // For the name "Restart" the key is "serviceActionRestartCaption"; the description key
        // follows the same pattern ending in "Description".
        return babylon.translate("serviceAction" + name + "Caption");
    }

    public String getDescription(OlapBabylonService babylon) {
        return babylon.translate("serviceAction" + name + "Description");
    }

    public String getStyleName() {
        return styleName;
    }

    public abstract void execute(SERVICE service);
}
