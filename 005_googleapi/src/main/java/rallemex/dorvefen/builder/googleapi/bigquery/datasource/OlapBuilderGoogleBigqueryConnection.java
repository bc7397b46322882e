/*
 * Opens the BigQuery connection for a data source. onOpen authorizes, stores the resulting
 * credentials and builds the query client for the credentials project. Later calls reuse those
 * credentials, including the separate discovery client built for the data project. An optional
 * root URL setting redirects both clients to another host.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.bigquery.Bigquery;
import com.google.auth.Credentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.request.DorveFenRequest;

import java.io.IOException;

public class OlapBuilderGoogleBigqueryConnection
	extends OlapBuilderGoogleApiConnection< BigQuery, OlapBuilderGoogleBigqueryDataSource > {
	private Credentials credentials;

	public OlapBuilderGoogleBigqueryConnection( OlapBuilderGoogleBigqueryDataSource dataSource ) {
		super( dataSource );
	}

	@Override
	protected BigQuery buildClient( HttpRequestInitializer jsonHttpRequestInitializer, HttpTransport httpTransport,
		JsonFactory JSON_FACTORY ) {
		// The client is never built through this path; onOpen creates it from the cloud
		// BigQueryOptions instead.
		throw new CdShouldNotBeHereProgrammingException();
	}

	public Credentials getCredentials() {
		return credentials;
	}

	@Override
	public BigQuery getJsonClient() {
		return super.getJsonClient();
	}

	/**
	 * Discovery lists datasets of the data project, not the credentials project, so it gets its
	 * own client built with the credentials stored by onOpen.
	 */
	public BigQuery createJsonClientForDiscover() {
		final String projectId = getDataSource().getProjectId();
		return createService( projectId );
	}

	/**
	 * The client for that project, on the root URL of the ROOT_URL_PROPERTY setting when set.
	 */
	private BigQuery createService( String projectId ) {
		final BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setCredentials( credentials ).setProjectId( projectId );
		if( getRootUrl() != null ) options.setHost( getRootUrl() );
		return options.build().getService();
	}

	@Override
	public void onOpen( OlapRuntimeContext context ) throws OlapBuilderErrorException {
		try {
			DorveFenRequest.assertNotCancelled( "add-member" );

			credentials = authorize2( context );

			final String projectId = getDataSource().getCredentialsProjectId();
			// The query client is tied to the credentials project, which falls back to the data
			// project when none is set.
			jsonClient = createService( projectId );

		} catch( Exception ex ) {
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage() );
		}
	}

	@Override
	public String getAccountScope() {
		return "https://www.googleapis.com/auth/devstorage.read_only";
	}

	@Override
	public String getSubSccope() {
		return dataSource.getTokenSubscope();
	}

	/**
	 * Checks a credential by building a client on the BigQuery REST API and listing projects. An
	 * IOException from that call becomes a RuntimeException whose message starts with "No
	 * Authorization to access Big Query".
	 */
	static void checkCredentialAndThrow( final Credential cred ) {
		final Bigquery client;
		try {
			final Bigquery.Builder builder = new Bigquery.Builder( HTTP_TRANSPORT, JSON_FACTORY, cred ).setApplicationName( "dorveFen Local App" );
			if( getRootUrl() != null ) builder.setRootUrl( getRootUrl() );
			client = builder.build();
			client.projects().list().execute();
		} catch( IOException e ) {
			throw new RuntimeException( "No Authorization to access Big Query : " + e.getMessage() );
		}
	}
}
