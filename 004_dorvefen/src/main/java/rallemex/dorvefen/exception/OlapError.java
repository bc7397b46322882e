package rallemex.dorvefen.exception;

import rallemex.common.exception.CdError;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The location type is set by L; the code is always an OlapErrorCode.
 */
public class OlapError<L extends OlapErrorLocation> extends CdError<L, OlapErrorCode> {
  private static final long serialVersionUID = -3021685467785339147L;

  public OlapError(final OlapErrorCode code, final Serializable... params) {
    // Without a location, which stays null.
    this(null, code, params);
  }

  public OlapError(@Nullable final L location, final OlapErrorCode code, final Serializable... params) {
    super(location, code, params);
  }
}
