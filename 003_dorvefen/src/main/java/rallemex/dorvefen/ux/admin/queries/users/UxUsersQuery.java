package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The users defined in the authentication service (of the tenant of the user on a multi-tenant
 * server), each opening its definition.
 */
public class UxUsersQuery extends UxAbstractUserQuery {

	@Nullable
	private final UxTableOptions tableOptions;

	protected UxUsersQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
		super(meta, requestId);
		this.tableOptions = tableOptions;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		UxBabylonService babylon = queryContext.getUxBabylonService();
		UxTableHeaders header = UxTableHeaders.create(babylon, "userName", "userRoles");

		// Filter values are the joined roles; for example, roles admin and viewer give "admin,
		// viewer".
		UxFilterMetas filterMetas = new UxFilterMetas(
				new UxFilterMeta<OlapUserDefinition>("role", babylon.translate("filterUserRole"), user -> String.join(", ", user.getRoles())));

		// The search text matches either the name or the joined roles.
		UxTableRowSearcher searcher = new UxTableRowSearcher<OlapUserDefinition>() {
			@Override
			public boolean isAccepting(OlapUserDefinition row, String searchText) {
				return isContaining(searchText, row.getName(), String.join(", ", row.getRoles()));
			}
		};

		// Off multi-tenant the tenant is null, and every user is listed.
		OlapTenant tenant = queryContext.isWithMultiTenant() ? queryContext.asRuntimeContext().getDirectoriesResolved().getTenant() : null;
		List<OlapUserDefinition> users = new ArrayList<>();
		for (OlapUserDefinition user : queryContext.getAuthenticationService().getSortedUserDefinitions()) {
			// a user of another tenant is not shown
			if (tenant == null || tenant.getName().equals(user.getTenant())) {
				users.add(user);
			}
		}
		// Filtered first, so the defaults below count only the rows kept.
		users = filter(tableOptions, searcher, filterMetas, users);

		// The default is the first page sorted by userName ascending. Options sent by the client
		// take precedence.
		UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
				UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "userName", UxTableSortType.asc, users.size()));

		List<UxTableRow> rows = new ArrayList<>();
		for (OlapUserDefinition user : users) {
			List<UxTableCell> cells = new ArrayList<>();
			// Each name opens the User use case of that definition.
			UxUseCase useCase = UxUserQueryMeta.createUseCase(queryContext, user.getUUID(), user.getName());
			cells.add(new UxTableCell(user.getName(), useCase));
			cells.add(new UxTableCell(String.join(", ", user.getRoles())));
			rows.add(new UxTableRow(cells));
		}
		UxTable table = UxTable.create(options, header, rows);
		return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, filterMetas), table));
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Users));
	}
}
