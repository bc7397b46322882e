/*
 * Rebuilds a cached MDX result by replaying a GVI "executeMdx" request through the server's own
 * GVI request processor. The stored query settings become a synthetic parameter map, which
 * GviQueryParser turns into a server request. unsafeExecute opens a session context, flags the
 * engine request context as a cache rebuild, runs the request and releases the response, then
 * destroys the session whatever happens. Parser and data-source failures during setup are rethrown
 * as DorveFenMdxResultCacheException.
 */
package rallemex.dorvefen.server.request.processor.cache;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoGvi;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParserException;
import rallemex.dorvefen.server.gvi.tidy.serialize.GviTidySerializerUtils;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequest;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class DorveFenMdxResultCacheInfoGvi extends DorveFenMdxResultCacheInfo {

	/**
	 * The MDX text to replay; it is always written into the parameter map.
	 */
	private final String mdx;
	@Nullable
	private final String initialSelection;
	@Nullable
	private final String cellCountMax;
	@Nullable
	private final String tidyMaxRowCount;
	@Nullable
	private final String timeout;
	private final String tableFormat;
	/**
	 * Never sent as a parameter; it only chooses which DataSourceParameters setupServerRequest
	 * hands to the parser.
	 */
	@Nullable
	private final String responseFormat;

	/**
	 * Copies every setting, including the cache key, from the engine-side cache info.
	 */
	public DorveFenMdxResultCacheInfoGvi(OlapMdxResultCacheInfoGvi request) {
		this(request.getCacheKey(), request.getMdx(), request.getInitialSelection(), request.getCellCountMax(),
				request.getTidyMaxRowCount(), request.getTimeout(), request.getTableFormat(), request.getResponseFormat());
	}

	public DorveFenMdxResultCacheInfoGvi(OlapResultCacheKey cacheKey, String mdx, //
			@Nullable String initialSelection, @Nullable String cellCountMax, @Nullable String tidyMaxRowCount, //
			@Nullable String timeout, String tableFormat, @Nullable String responseFormat) {

		super(cacheKey);
		this.mdx = mdx;
		this.initialSelection = initialSelection;
		this.cellCountMax = cellCountMax;
		this.tidyMaxRowCount = tidyMaxRowCount;
		this.timeout = timeout;
		this.tableFormat = tableFormat;
		this.responseFormat = responseFormat;
	}

	@Override
	protected void unsafeExecute(DorveFenServerApplicationContext applicationContext) {

		// Created before the try, so the finally block can destroy it on every exit from the try;
		// if this call itself throws, there is no session to destroy.
		DorveFenServerSessionContext sessionContext = setupServerSessionContext(applicationContext);

		try {

			DorveFenGviServerRequest request = setupServerRequest();
			DorveFenGviServerRequestContext requestContext = new DorveFenGviServerRequestContext(sessionContext, request);
			// Must be set before processGviRequest runs so that the engine treats this request as
			// a cache rebuild.
			requestContext.getOlapEngineRequestContext().setForMdxCacheRebuild(true);
			DorveFenGviRequestProcessor processor = applicationContext.getGviRequestProcessor();
			// The response content is not used; only running the request matters, and the response
			// is released straight away.
			GviResponse response = processor.processGviRequest(requestContext, request);
			response.release();
		} finally {
			sessionContext.onDestroyed();
		}
	}

	private DorveFenGviServerRequestParams setupHttpParams() {

		Map<String, String> params = new HashMap<>();
		params.put(GviConstants.Param.action.name(), GviConstants.Action.executeMdx.name());
		// A fresh random UUID gives each rebuild its own client id.
		params.put(GviConstants.Param.uuid.name(), UUID.randomUUID().toString());
		params.put(GviConstants.Param.schema.name(), getSchemaName());
		params.put(GviConstants.Param.mdx.name(), mdx);
		if (initialSelection != null) {
			params.put(GviConstants.Param.initialSelection.name(), initialSelection);
		}
		if (cellCountMax != null) {
			params.put(GviConstants.Param.cellCountMax.name(), cellCountMax);
		}
		if (tidyMaxRowCount != null) {
			params.put(GviConstants.Param.tidyMaxRowCount.name(), tidyMaxRowCount);
		}
		if (timeout != null) {
			params.put(GviConstants.Param.timeout.name(), timeout);
		}
		// Put unconditionally, unlike the four optional settings above.
		params.put(GviConstants.Param.tableFormat.name(), tableFormat);
		return new DorveFenGviServerRequestParams(params);
	}

	private DorveFenGviServerRequest setupServerRequest() {

		try {
			// Each call draws a new GVI request id, so repeated rebuilds are logged as separate
			// requests.
			OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GVI);
			DorveFenGviServerRequestParams httpParams = setupHttpParams();
			DataSourceParameters dsParams;
			// The constant comes first, so a null responseFormat safely takes the else branch; for
			// example, "json" selects the shared JSON parameters, while null or any other value
			// builds a new object.
			if ("json".equals(responseFormat)) {
				dsParams = GviTidySerializerUtils.DS_PARAMS_JSON;
				// A missing shared constant raises a plain RuntimeException, which the catch below
				// does not wrap.
				if (dsParams == null) {
					throw new RuntimeException("GVI request : internal error : missing JSON data-source parameters");
				}
			} else {
				dsParams = new DataSourceParameters("out:json");
			}
			GviQuery gviQuery = GviQueryParser.parseQuery(dsParams, httpParams);
			// Uses the data-source parameters held by the parsed query, not the local dsParams.
			return new DorveFenGviServerRequest(requestId, httpParams, gviQuery, gviQuery.getDataSourceParameters());
		} catch (GviQueryParserException | DataSourceException ex) {
			throw new DorveFenMdxResultCacheException("MDX result cache rebuild : failed to setup the request", ex);
		}
	}

}
