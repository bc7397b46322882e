/*
 * Builds the admin table of tenants: one row per tenant from the tenant manager, with its name,
 * directory and resolved home directory. A dashboards-version column and a reporting-version
 * column are added only while the matching reporting flag is on. executeQuery builds the headers
 * and the table options, then asks createRow for each tenant's cells. Both methods test the same
 * two flags in the same order, so header and cell counts match. Rows whose home directory is
 * missing or is a plain file are marked as errors and get a translated tooltip.
 */
package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsDashboardsVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.tenants.OlapTenantUtils;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxTenantsQuery extends UxAdminQuery {

	/**
	 * Paging and sorting sent with the request, or null when none was sent; executeQuery fills any
	 * gaps from defaults.
	 */
	@Nullable
	private final UxTableOptions tableOptions;

	public UxTenantsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
		super(meta, requestId);

		this.tableOptions = tableOptions;
	}

	@Override
	protected UxReply executeQuery(UxQueryContext queryContext) {
		UxBabylonService babylon = queryContext.getUxBabylonService();

		UxTableHeaders header = UxTableHeaders.create(babylon,
				"name", "directory", "tenantHomeDirectory");

		// Each header added under a flag needs a cell added under the same flag, in the same
		// order, in createRow, or later columns shift.
		if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
			header.add(babylon, "dashboardsVersion");
		}
		if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
			header.add(babylon, "reportingVersion");
		}

		OlapTenantManager manager = queryContext.getTenantManager();
		List<OlapTenantDefinition> tenants = manager.getSortedTenantDefinitionsForUX();
		// Counted over the whole tenant list and passed to the default options as the total row
		// count.
		int totalRowCount = tenants.size();

		// Values the request left unset come from first-page defaults, which sort by name
		// ascending.
		UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
				UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(),
						"name", UxTableSortType.asc, totalRowCount));

		List<UxTableRow> rows = new ArrayList<>();

		// Every tenant gets a row here; the options are handed to UxTable rather than used to cut
		// the list.
		for (OlapTenantDefinition tenant : tenants) {
			rows.add(createRow(queryContext, manager, tenant));
		}

		UxTable table = UxTable.create(options, header, rows);
		// No table meta is sent; the payload receives null.
		UxTableMeta tableMeta = null;

		return UxReply.success(new UxTableWithUseCasesReplyPayload(tableMeta, table));
	}

	private UxTableRow createRow(UxQueryContext context, OlapTenantManager manager, OlapTenantDefinition tenant) {
		List<UxTableCell> cells = new ArrayList<>();

		// The name cell carries a use case for this tenant's UUID and name.
		UxUseCase useCase = UxTenantQueryMeta.createUseCase(context, tenant.getUUID(), tenant.getName());
		cells.add(new UxTableCell(tenant.getName(), useCase));

		cells.add(new UxTableCell(tenant.getDirectory()));

		OlapDirectoriesResolved directories = context.getResolvedDirectories();
		File home = OlapTenantUtils.getHomeDirectoryForUX(directories, tenant);
		cells.add(new UxTableCell(home.getPath()));

		if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
			OlapDocsDashboardsVersion version = context.getActiveDashboardsVersion(tenant);
			// A tenant without an active dashboards version still gets a cell with null content,
			// so the row stays aligned with its header.
			cells.add(new UxTableCell((version != null) ? version.getVersionWithTimestamp() : null));
		}
		if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
			OlapDocsReportingVersion version = context.getActiveReportingVersion(tenant);
			cells.add(new UxTableCell((version != null) ? version.version : null));
		}

		// A home directory that does not exist or is a regular file gives ERROR; an existing
		// directory gives no style, and then the tooltip below stays null as well.
		UxStyleLevel style = (!home.exists() || home.isFile()) ? UxStyleLevel.ERROR : null;
		String tooltip = (style == UxStyleLevel.ERROR) ? context.getUxBabylonService().translate("tenantHomeDirectoryInvalid") : null;

		return new UxTableRow(cells).withStyle(style).withTooltip(tooltip);
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		// The reply is tied to the Tenants admin use case.
		reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Tenants));
	}

}
