/*
 * Rebuilds a cached result for an R data-source query by replaying a GVI "executeDataSourceQuery"
 * request that names the R data source. The MDX, R script and optional axis and header builder
 * settings come from the stored GviExecuteDataSourceQueryParams. unsafeExecute follows the same
 * sequence as the MDX variant: session setup, request build, cache-rebuild flag, processing,
 * response release and session destruction in a finally block. Unlike that variant, the
 * data-source parameters are always the same fixed value.
 */
package rallemex.dorvefen.server.request.processor.cache;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSourceR;
import rallemex.dorvefen.olap.component.context.cache.GviExecuteDataSourceQueryParams;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoRDataSource;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParserException;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequest;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DorveFenMdxResultCacheInfoRDataSource extends DorveFenMdxResultCacheInfo {

	/**
	 * Holds every query input; in setupHttpParams a local map of the same name shadows it, so
	 * there it is reached through this.params.
	 */
	private final GviExecuteDataSourceQueryParams params;

	public DorveFenMdxResultCacheInfoRDataSource(OlapMdxResultCacheInfoRDataSource request) {
		this(request.getCacheKey(), request.getParams());
	}

	public DorveFenMdxResultCacheInfoRDataSource(OlapResultCacheKey cacheKey, GviExecuteDataSourceQueryParams params) {
		super(cacheKey);
		this.params = params;
	}

	@Override
	protected void unsafeExecute(DorveFenServerApplicationContext applicationContext) {

		// Created outside the try, so the finally block runs only once a session actually exists.
		DorveFenServerSessionContext sessionContext = setupServerSessionContext(applicationContext);

		try {

			DorveFenGviServerRequest request = setupServerRequest();
			DorveFenGviServerRequestContext requestContext = new DorveFenGviServerRequestContext(sessionContext, request);
			// Set before processing so the engine knows the request is a cache rebuild.
			requestContext.getOlapEngineRequestContext().setForMdxCacheRebuild(true);
			DorveFenGviRequestProcessor processor = applicationContext.getGviRequestProcessor();
			// Running the request is what repopulates the cache; the response is released at once.
			GviResponse response = processor.processGviRequest(requestContext, request);
			response.release();
		} finally {
			sessionContext.onDestroyed();
		}
	}

	private DorveFenGviServerRequestParams setupHttpParams() {

		Map<String, String> params = new HashMap<>();
		params.put(GviConstants.Param.action.name(), GviConstants.Action.executeDataSourceQuery.name());
		params.put(GviConstants.Param.uuid.name(), UUID.randomUUID().toString());
		params.put(GviConstants.Param.schema.name(), getSchemaName());
		// Targets the R data source by the name of its singleton, and the next line fixes the
		// query name.
		params.put(GviConstants.Param.ds.name(), OlapBuilderBaseDataSourceR.INSTANCE.getName());
		params.put("queryName", "rScript");
		String mdx = this.params.getMdx();
		String rScript = this.params.getRScript();
		// The MDX and R script are put unconditionally; of the remaining settings, each is added
		// only when non-null.
		params.put("mdx", mdx);
		params.put("rScript", rScript);
		String axisColumns = this.params.getAxisColumns();
		if (axisColumns != null) {
			params.put("axisColumns", axisColumns);
		}
		String axisMdxBuilder = this.params.getAxisMdxBuilder();
		if (axisMdxBuilder != null) {
			params.put("axisMdxBuilder", axisMdxBuilder);
		}
		String headerMdxBuilder = this.params.getHeaderMdxBuilder();
		if (headerMdxBuilder != null) {
			params.put("headerMdxBuilder", headerMdxBuilder);
		}
		return new DorveFenGviServerRequestParams(params);
	}

	private DorveFenGviServerRequest setupServerRequest() {

		try {
			OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GVI);
			DorveFenGviServerRequestParams httpParams = setupHttpParams();
			// No response-format choice is made here; every rebuild parses with the same fixed
			// parameters.
			DataSourceParameters dsParams = new DataSourceParameters("out:json");
			GviQuery gviQuery = GviQueryParser.parseQuery(dsParams, httpParams);
			return new DorveFenGviServerRequest(requestId, httpParams, gviQuery, gviQuery.getDataSourceParameters());
		} catch (GviQueryParserException | DataSourceException ex) {
			throw new DorveFenMdxResultCacheException("R/MDX result cache rebuild : failed to setup the request", ex);
		}
	}

}
