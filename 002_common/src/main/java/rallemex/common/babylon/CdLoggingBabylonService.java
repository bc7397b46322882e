package rallemex.common.babylon;

import java.util.Locale;

/**
 * English translations, used for log messages.
 */
public class CdLoggingBabylonService extends CdBabylonService {

    /**
     * Shared instance for log messages; the constructor is protected so subclasses can still be
     * made.
     */
    public static final CdLoggingBabylonService INSTANCE = new CdLoggingBabylonService();

    protected CdLoggingBabylonService() {
    }

    /**
     * Always English, whatever the user's locale, so log messages read the same everywhere.
     */
    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }
}
