/*
 * Package-private holder of the report, public, file-system and MDX query repositories, created
 * together.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.webpub.OlapDocsFileSystemRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.webpub.OlapDocsPublicRepository;
import rallemex.dorvefen.gwt.server.repository.CompositeTypeRepository;

public class OlapRepositories {

	final OlapDocsActualRepository reportRepository;

	final OlapDocsPublicRepository publicRepository;

	final OlapDocsFileSystemRepository fsRepository;

	final CompositeTypeRepository mdxQuery;

	OlapRepositories(OlapDocsActualRepository reportRepository, OlapDocsPublicRepository publicRepository, OlapDocsFileSystemRepository fsRepository, CompositeTypeRepository mdxQuery) {
		this.reportRepository = reportRepository;
		this.publicRepository = publicRepository;
		this.fsRepository = fsRepository;
		this.mdxQuery = mdxQuery;
	}

	/**
	 * Shuts down the report, public and file-system repositories in that order; mdxQuery is not
	 * shut down here, and an exception from one call stops the later ones.
	 */
	void shutdownNow() {
		reportRepository.shutdownNow();
		publicRepository.shutdownNow();
		fsRepository.shutdownNow();
	}

}
