package rallemex.dorvefen.info;

/**
 * The content used when there is no (valid) licence: it holds no property, so every feature
 * reads as not available.
 */
public final class OlapMissingLixContent extends OlapLixContent {

    private static final OlapMissingLixContent INSTANCE = new OlapMissingLixContent();

    private OlapMissingLixContent() {
        super(new Object[0], new Object[0]);
    }

    public static OlapMissingLixContent instance() {
        return INSTANCE;
    }

    @Override
    public boolean isMissing() {
        return true;
    }

    /**
     * No incremental load is allowed (there is no count to read).
     */
    @Override
    public int getIncrLoadCountPerDayLimit() {
        return 0;
    }
}
