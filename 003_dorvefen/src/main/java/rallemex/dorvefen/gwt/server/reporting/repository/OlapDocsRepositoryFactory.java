package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.dorvefen.server.repository.Repository;
import rallemex.dorvefen.server.repository.RepositoryException;

/**
 * Creates the underlying (file) repository of a docs repository once its mime types are known.
 */
@FunctionalInterface
public interface OlapDocsRepositoryFactory {

    /**
     * Receives the mime types once they have been built from the built-ins and the configuration.
     */
    Repository create(OlapDocsMimeTypes mimeTypes) throws RepositoryException;
}
