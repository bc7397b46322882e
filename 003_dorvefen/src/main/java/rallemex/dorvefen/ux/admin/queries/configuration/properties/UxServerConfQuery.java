package rallemex.dorvefen.ux.admin.queries.configuration.properties;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.CdError;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperty;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.info.OlapLixVerifier;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.version.DorveFenServerVersion;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * One page of the server configuration as a property/value table: the Java system properties,
 * the directories of the server (tenant), the network interfaces, the engine properties, the
 * server properties, the user defined properties, the version or the licence. The other pages are
 * not served by this query and answer an unknown request error.
 */
public class UxServerConfQuery extends UxAdminQuery {

  private final UxServerConfType type;

  protected UxServerConfQuery(UxQueryMeta meta, OlapRequestId requestId, UxServerConfType type) {
    super(meta, requestId);
    this.type = type;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    // The header keys "property" and "value" are translated.
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");

    List<UxTableRow> rows = new ArrayList<>();
    switch (type) {
      case JavaProperties -> {
        // A TreeMap sorts by key, since System.getProperties gives no order.
        Map<String, String> properties = new TreeMap<>();
        // Keys and values are Objects; String.valueOf shows non-strings by toString and null as
        // "null".
        System.getProperties().forEach((key, value) -> properties.put(String.valueOf(key), String.valueOf(value)));
        properties.forEach((key, value) -> rows.add(UxTableRow.createAsPreValue(key, value)));
      }
      case Directories -> {
        OlapDirectoriesResolved directories = queryContext.getResolvedDirectories();
        // The labels are fixed keys, and the order matches this list, not the directory paths.
        rows.add(UxTableRow.createAsPreValue("data", directories.getDataDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("tmp", directories.getTmpDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("cubes", directories.getCubesDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("audit", directories.getAuditDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("schemaData", directories.getSchemaDataDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("offline", directories.getOfflineDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("plugins", directories.getPluginsDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("backup", directories.getBackupDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("docs", directories.getDocsRepositoryDirectory().getPath()));
        rows.add(UxTableRow.createAsPreValue("scheduler", directories.getSchedulerDirectory().getPath()));
      }
      case NetworkInterfaces -> {
        try {
          // Collections.list copies the enumeration up front; a SocketException here gives a
          // single error row instead of a failed reply.
          for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // An interface with no address shows an empty value.
            String addresses = network.inetAddresses().map(address -> address.getHostAddress()).collect(Collectors.joining(", "));
            rows.add(UxTableRow.createAsPreValue(network.getDisplayName(), addresses));
          }
        } catch (SocketException ex) {
          rows.add(UxTableRow.createAsPreValue("error", ex.getMessage()));
        }
      }
      case OlapProperties -> {
        // Sorted by name; if two properties share a name, the last one read wins.
        Map<String, String> properties = new TreeMap<>();
        for (OlapProperty property : queryContext.getOlapEngineComponent().getProperties().getValidatedProperties()) {
          properties.put(property.getName(), property.getXmlaValueAsString());
        }
        properties.forEach((key, value) -> rows.add(UxTableRow.createAsPreValue(key, value)));
      }
      case ServerProperties -> {
        // Kept in the order the server properties give, unlike the sorted engine properties.
        for (CdPair<String, String> property : queryContext.getServerProperties().getOrderedProperties()) {
          rows.add(UxTableRow.createAsPreValue(property.fst, property.snd));
        }
      }
      case UserDefinedProperties -> {
        // Listed in the order the configuration holds them, unsorted.
        for (OlapUserDefinedProperty property : queryContext.getApplicationContext().getConfiguration().getUserDefinedProperties().getProperties()) {
          rows.add(UxTableRow.createAsPreValue(property.getName(), property.getValue()));
        }
      }
      case Version -> rows.add(UxTableRow.createAsPreValue("version", DorveFenServerVersion.get().asString()));
      case License -> {
        // Rows follow the iteration order of the returned map.
        Map<String, String> infos = OlapLixVerifier.createInfos(queryContext.getOlapBabylonService(), queryContext.getOlapEngineComponent().getLixContent());
        infos.forEach((key, value) -> rows.add(UxTableRow.createAsPreValue(key, value)));
      }
      // Cluster and Unknown land here: attachUseCase maps them to a use case, but no rows are
      // built for them.
      default -> {
        return UxReply.error(queryContext, CdError.create(UxErrorCode.REQUEST_UNKNOWN, meta.queryName().name() + "." + type.name()));
      }
    }

    // Default options; every row is a property/value pair under the header above.
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // Exhaustive over the enum, so a new page type must be mapped here to compile.
    reply.withUseCase(queryContext.getUseCase(switch (type) {
      case Cluster -> UxAdminUseCaseName.ServerConfCluster;
      case Directories -> UxAdminUseCaseName.ServerConfDirectories;
      case JavaProperties -> UxAdminUseCaseName.ServerConfJavaProperties;
      case License -> UxAdminUseCaseName.ServerConfLicense;
      case NetworkInterfaces -> UxAdminUseCaseName.ServerConfNetworkInterfaces;
      case OlapProperties -> UxAdminUseCaseName.ServerConfOlapProperties;
      case ServerProperties -> UxAdminUseCaseName.ServerConfServerProperties;
      case UserDefinedProperties -> UxAdminUseCaseName.ServerConfUserDefinedProperties;
      case Version -> UxAdminUseCaseName.ServerConfVersion;
      case Unknown -> UxAdminUseCaseName.ServerConfUnknown;
    }));
  }
}
