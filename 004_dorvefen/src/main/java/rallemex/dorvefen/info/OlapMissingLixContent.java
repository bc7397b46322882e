package rallemex.dorvefen.info;

/**
 * The content used when there is no (valid) licence: it holds no property, so every feature that
 * a property enables reads as not available. What OlapLixContent grants any licence that has not
 * expired (GVI, report server, all data sources) is refused where the program asks isMissing():
 * the XMLA, GVI, reporting and print components are not created, and UX queries answer missing.
 */
public final class OlapMissingLixContent extends OlapLixContent {

    /**
     * A single shared instance; it holds only the empty arrays given to the super constructor.
     */
    private static final OlapMissingLixContent INSTANCE = new OlapMissingLixContent();

    private OlapMissingLixContent() {
        super(new Object[0], new Object[0]);
    }

    public static OlapMissingLixContent instance() {
        return INSTANCE;
    }

    @Override
    public boolean isMissing() {
        // The flag the program checks to refuse what OlapLixContent grants any licence that has
        // not expired.
        return true;
    }

    /**
     * Not a paying licence: none of the features of the paying licences is available.
     */
    @Override
    public boolean isPayingLicense() {
        return false;
    }

    /**
     * No user and no memory allowed (there is no limit to read).
     */
    @Override
    public int getUserLimit() {
        // Zero is a limit here, not "no limit".
        return 0;
    }

    @Override
    public int getMemoryLimit() {
        // No memory is allowed, like the user limit.
        return 0;
    }

    /**
     * No incremental load is allowed (there is no count to read).
     */
    @Override
    public int getIncrLoadCountPerDayLimit() {
        // Zero means no incremental load at all, not an unlimited count.
        return 0;
    }
}
