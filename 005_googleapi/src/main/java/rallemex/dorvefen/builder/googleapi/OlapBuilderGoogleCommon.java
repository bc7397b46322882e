package rallemex.dorvefen.builder.googleapi;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class OlapBuilderGoogleCommon {

    public static final String METRIC_PREFIX= "M-";
    public static final String DIMENSION_PREFIX = "D-";

    /**
     * Shared across threads; Joda formatters are immutable, so one static instance is enough.
     * Parses dates like 2024-03-15.
     */
    public static final DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
}
