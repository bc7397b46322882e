/*
 * Builds evaluation errors from an error code and parameters. The error location is either passed
 * in directly or taken from an evaluation exception context. wrapMessage returns a new exception
 * that has this one as its cause, shares its error, and carries the combined prefix; getMessage
 * puts that prefix in front of the base message.
 */
package rallemex.dorvefen.olap.eval.exception;

import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.exception.OlapException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapEvaluationException extends OlapException {
  private static final long serialVersionUID = 4224945493701798571L;

  public OlapEvaluationException(@Nullable final OlapErrorLocation locationRange, final OlapErrorCode errorCode, final Serializable... params) {
    super(null, new OlapError<>(locationRange, errorCode, params));
  }

  public OlapEvaluationException(final IOlapEvaluationExceptionContext context, final OlapErrorCode errorCode, final Serializable... params) {
    this(null, context, errorCode, params);
  }

  /**
   * Only the context's error location is read here; its locale, names and flag are not used by
   * this constructor.
   */
  public OlapEvaluationException(@Nullable final Throwable cause, final IOlapEvaluationExceptionContext context, final OlapErrorCode errorCode, final Serializable... params) {
    super(cause, new OlapError<>(context.getErrorLocation(), errorCode, params));
  }

  public OlapEvaluationException(OlapError error) {
    super(null, error);
  }

  public OlapEvaluationException(@Nullable Throwable cause, OlapError error) {
    super(cause, error);
  }

  /**
   * Prefix of the message (e.g. the set being evaluated), null for none.
   */
  @Nullable
  private String messagePrefix;

  /**
   * This error with a message telling where it happened, e.g. "set( [S] ) : ...".
   */
  public OlapEvaluationException wrapMessage(String prefix) {
    OlapEvaluationException wrapped = new OlapEvaluationException(this, (OlapError) getError());
    // Prefixes nest outward. Wrapping an exception whose prefix is "set( [S] ) : " with "x : "
    // gives "x : set( [S] ) : " followed by the base message.
    wrapped.messagePrefix = messagePrefix != null ? prefix + messagePrefix : prefix;
    return wrapped;
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    return messagePrefix != null ? messagePrefix + message : message;
  }
}
