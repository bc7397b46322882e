package rallemex.dorvefen.server.repository;

/**
 * No node at the given path of the repository.
 */
public class PathNotFoundException extends RepositoryException {
	private static final long serialVersionUID = 4513093860719235148L;

	public PathNotFoundException(String path) {
		super(path);
	}
}
