/*
 * Lists the kinds of entities stored locally inside a report application. Each constant pairs a
 * string id and a display caption with two repository path entries taken from OlapDocsRepository
 * constants.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;

public enum OlapDocsAppLocalEntityType {

    LOCALIZATION("localization", "Localization", OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_LOCALIZATIONS_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_LOCALIZATIONS_NAME),
    /**
     * This id starts with a capital letter, unlike the other ids, so any code matching on id()
     * must use it exactly as written.
     */
    WIDGET_TEMPLATE("Widget template", "Widget Template", OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_WIDGET_TEMPLATES_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_WIDGET_TEMPLATES_NAME),
    THEME("theme", "Theme", OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_THEMES_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_THEMES_NAME),
    PAGE_COMPONENTS("page components", "Page Components", OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_PAGE_COMPONENTS_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_PAGE_COMPONENTS_NAME),
    /**
     * APPLICATION is the one constant whose pathMF differs from path; for all others both
     * accessors return the same entry.
     */
    APPLICATION("application", "Application", OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_APPLICATION_NAME, OlapDocsRepository.NODE_IC3_REPORT_APP_LOCAL_APPLICATION_NAME_MF),

    /**
     * The lone semicolon ends the constant list, so new constants can be added above it without
     * touching this line.
     */
    ;

    private final String id;
    private final String caption;
    private final OlapPathEntry path;
    private final OlapPathEntry pathMF;

    OlapDocsAppLocalEntityType(String id, String caption, OlapPathEntry path, OlapPathEntry pathMF) {
        this.id = id;
        this.caption = caption;
        this.path = path;
        this.pathMF = pathMF;
    }

    public String id() {
        return id;
    }

    public String caption() {
        return caption;
    }

    public OlapPathEntry path() {
        return path;
    }

    public OlapPathEntry pathMF() {
        return pathMF;
    }
}
