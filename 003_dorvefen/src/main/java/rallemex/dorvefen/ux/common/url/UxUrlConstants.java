package rallemex.dorvefen.ux.common.url;

/**
 * URLs of the console applications (opened in the browser) and of their APIs (relative to the
 * ux-api servlet), plus the help pages.
 */
public abstract class UxUrlConstants {

    /**
     * App URLs are absolute browser paths; the API URLs below are relative, e.g. API_URL_ADMIN is
     * "console/admin".
     */
    public static final UxUrl APP_URL_CONSOLE = new UxUrl("/dorveFen/console");
    public static final UxUrl APP_URL_ADMIN = APP_URL_CONSOLE.addPart("admin");
    public static final UxUrl APP_URL_BUILDER = APP_URL_CONSOLE.addPart("builder");
    public static final UxUrl APP_URL_MDX = APP_URL_CONSOLE.addPart("mdx");
    /**
     * Dashboards and reporting share one console URL.
     */
    public static final UxUrl APP_URL_DASHBOARDS = new UxUrl("/dorveFen/report/console");
    public static final UxUrl APP_URL_REPORTING = new UxUrl("/dorveFen/report/console");
    public static final UxUrl APP_URL_HELP = new UxUrl("/dorveFen/help");

    public static final UxUrl API_URL_CONSOLE = new UxUrl("console");
    public static final UxUrl API_URL_ADMIN = API_URL_CONSOLE.addPart("admin");
    public static final UxUrl API_URL_BUILDER = API_URL_CONSOLE.addPart("builder");
    public static final UxUrl API_URL_MDX = API_URL_CONSOLE.addPart("mdx");

    /**
     * e.g. "/dorveFen/help/schema-builder".
     */
    public static final UxUrl HELP_SCHEMA_BUILDER = APP_URL_HELP.addPart("schema-builder");
    public static final UxUrl HELP_ALERT_SCHEDULER = APP_URL_HELP.addPart("alert-scheduler");

    private UxUrlConstants() {
    }
}
