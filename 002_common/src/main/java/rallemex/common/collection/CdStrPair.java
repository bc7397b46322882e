package rallemex.common.collection;

/**
 * A pair of two strings, passed to the CdPair constructor as given.
 */
public class CdStrPair extends CdPair<String, String> {
  private static final long serialVersionUID = 2227049541359911565L;

  public CdStrPair(final String fst, final String snd) {
    super(fst, snd);
  }
}
