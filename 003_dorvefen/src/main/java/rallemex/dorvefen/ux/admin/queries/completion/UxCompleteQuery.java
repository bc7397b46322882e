package rallemex.dorvefen.ux.admin.queries.completion;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.roles.UxRolesHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * The values a field may take (role names, deployed or loaded schemas), sorted, keeping those
 * starting with the text typed so far (case ignored).
 */
public class UxCompleteQuery extends UxAdminQuery {

	@Nullable
	private final UxCompletionType type;
	@Nullable
	private final String prefix;

	protected UxCompleteQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxCompletionType type, @Nullable String prefix) {
		super(meta, requestId);
		this.type = type;
		this.prefix = prefix;
	}

	@Override
	protected UxReply executeQuery(UxQueryContext queryContext) {
		// Case-insensitive set: names differing only in case keep the first one added, and
		// iteration is sorted ignoring case, e.g. "alpha", "Beta", "gamma".
		TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// A null type, from an absent or unparsed parameter, gives an empty list rather than an
		// error.
		if (type != null) {
			OlapEngineComponent engine = queryContext.getOlapEngineComponent();
			OlapRuntimeContext rContext = queryContext.asRuntimeContext();
			switch (type) {
				case role -> {
					for (OlapRoleDefinition role : UxRolesHelper.getRoleDefinitions(queryContext)) {
						values.add(role.getName());
					}
				}
				// The callback returns true for every entry, adding each factory name.
				case deployedSchema -> engine.foreachSchemaFactoryInfo(rContext, info -> {
					values.add(info.getName());
					return true;
				});
				case loadedSchema -> {
					for (OlapSchemaInformation schema : engine.getAllSchemaInformation(rContext)) {
						values.add(schema.getName());
					}
				}
			}
		}

		List<String> completions = new ArrayList<>();
		for (String value : values) {
			// A null or empty prefix keeps every value. Otherwise the first prefix.length() chars
			// must match ignoring case: "sa" keeps "Sales" and "SAP", and a prefix longer than the
			// value never matches.
			if (CdStringUtils.isEmpty(prefix) || value.regionMatches(true, 0, prefix, 0, prefix.length())) {
				completions.add(value);
			}
		}
		// Sent as an action result, so the client shows it in place as the RESULT continuation
		// asks.
		return UxReply.actionSuccess(new UxCompletions(completions));
	}

	@SuppressWarnings("unused")
	static class UxCompletions extends UxActionResult {
		private final List<String> values;

		UxCompletions(List<String> values) {
			this.values = values;
		}
	}
}
