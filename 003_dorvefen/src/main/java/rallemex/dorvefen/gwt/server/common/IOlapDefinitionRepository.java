package rallemex.dorvefen.gwt.server.common;

/**
 * A repository of definitions (reports, dashboards, ...) of the server.
 */
public interface IOlapDefinitionRepository {
}
