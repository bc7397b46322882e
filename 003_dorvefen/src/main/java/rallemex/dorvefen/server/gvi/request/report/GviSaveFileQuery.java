/*
 * Writes a document file's text content to the docs repository under a given file UUID and name.
 * It then replies with a one-row text table echoing that UUID and name. Only general write access
 * is required. The label path handed to updateDocFile is a single entry built from the same UUID
 * and name.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviSaveFileQuery extends GviAbstractReportQuery {

    private final String fileUuid;
    private final String fileName;
    private final String fileContent;

    public GviSaveFileQuery(DataSourceParameters dsParameters, String uuid, String fileUuid, String fileName, String fileContent) {
        super(dsParameters, uuid);

        this.fileUuid = fileUuid;
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Save File";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        // The table is created before the write but only filled after it, so if updateDocFile
        // throws, no column or row is ever added.
        DataTable table = new DataTable();
        IOlapDocsRequestContext ctxt = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);

        // fileUuid is used twice here: once inside the one-entry label path and once as the
        // OlapPath built with createFromUUID.
        repository.updateDocFile(ctxt, createLabelPath(), fileName, OlapPath.createFromUUID(fileUuid), fileContent);

        table.addColumn(new ColumnDescription("file-info", ValueType.TEXT, "File Info."));

        TableRow row;

        row = new TableRow();
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // The reply echoes the request's own UUID and name, because updateDocFile's result, if
        // any, is not read.
        sb.append(key("fileUuid")).append(":").append(str(fileUuid)).append(",");
        sb.append(key("fileName")).append(":").append(str(fileName));
        sb.append("}");

        row.addCell(sb.toString());
        table.addRow(row);

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    /**
     * Builds a path with exactly one entry of type OlapDocsLabel, made from fileUuid and fileName;
     * it is rebuilt on each call.
     */
    private OlapDocsLabelPath createLabelPath() {
        OlapDocsLabelPath path = new OlapDocsLabelPath();
        path.add(OlapDocsLabel.class, fileUuid, fileName);
        return path;
    }
}
