package rallemex.dorvefen.exception;

import rallemex.common.exception.CdErrorLocation;

/**
 * Where an error occurred (an MDX range, a configuration file, ...).
 */
public abstract class OlapErrorLocation implements CdErrorLocation {
  /**
   * No members of its own; subclasses supply what CdErrorLocation requires.
   */
  private static final long serialVersionUID = 2409417566017372145L;
}
