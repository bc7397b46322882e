package rallemex.dorvefen.babylon;

import rallemex.common.babylon.CdBabylonService;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Translates the engine's tags (error messages, captions) for one locale, from the resource
 * bundle named after this class.
 */
public class OlapBabylonService extends CdBabylonService {

    /**
     * This is a single shared English instance, for use where no user locale applies.
     */
    public static final OlapBabylonService ENGLISH = new OlapBabylonService(Locale.ENGLISH);

    private final Locale locale;

    /**
     * A null locale falls back to English.
     */
    public OlapBabylonService(@Nullable Locale locale) {
        // This means getLocale never returns null.
        this.locale = locale != null ? locale : Locale.ENGLISH;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
