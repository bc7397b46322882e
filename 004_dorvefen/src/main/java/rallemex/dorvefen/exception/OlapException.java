package rallemex.dorvefen.exception;

import rallemex.common.exception.CdRuntimeException;

import org.jetbrains.annotations.Nullable;

public class OlapException extends CdRuntimeException {
  private static final long serialVersionUID = -1416170869404113493L;

  /**
   * The cause is null when the error has no underlying exception to carry.
   */
  public OlapException(@Nullable final Throwable cause, final OlapError<?> error) {
    super(cause, error);
  }
}
