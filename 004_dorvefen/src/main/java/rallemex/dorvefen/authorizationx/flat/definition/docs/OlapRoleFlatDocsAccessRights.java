package rallemex.dorvefen.authorizationx.flat.definition.docs;

/**
 * Access to a document (dashboard, application, gadget or path).
 */
public enum OlapRoleFlatDocsAccessRights {
  READ,
  WRITE;

  /**
   * Only WRITE gives write access; READ gives reading alone.
   */
  public boolean isWrite() {
    return this == WRITE;
  }
}
