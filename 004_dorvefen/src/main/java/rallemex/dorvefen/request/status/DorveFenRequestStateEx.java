package rallemex.dorvefen.request.status;

import org.jetbrains.annotations.Nullable;

/**
 * How a request ended.
 */
public class DorveFenRequestStateEx {

  public enum State {
    COMPLETED,
    ON_ERROR,
    CANCELLED;

    /**
     * ON_ERROR is not a cancellation, even when errors stopped the request.
     */
    public boolean isCancelled() {
      return this == CANCELLED;
    }
  }

  public final State state;

  /**
   * Cancelled because of its timeout (and not by a user).
   */
  public final boolean stateOnTimeout;

  /**
   * Set by the status manager to "timeout" for a timeout cancellation and to null otherwise.
   */
  @Nullable
  public final String stateExtraInfo;

  public DorveFenRequestStateEx(State state, boolean stateOnTimeout, @Nullable String stateExtraInfo) {
    this.state = state;
    this.stateOnTimeout = stateOnTimeout;
    this.stateExtraInfo = stateExtraInfo;
  }
}
