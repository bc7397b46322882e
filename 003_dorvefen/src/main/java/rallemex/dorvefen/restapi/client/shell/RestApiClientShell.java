/*
 * Command-line harness that sends two requests to a server on the local machine and prints the
 * first reply. It turns on JSON dumping for all requests and prints the loaded schemas as a table
 * on standard output. It then runs one MDX script against the Sales schema as a tidy request that
 * asks for JSON.
 */
package rallemex.dorvefen.restapi.client.shell;

import rallemex.common.utils.CdLog4jUtils;
import rallemex.dorvefen.restapi.client.RestApiClient;
import rallemex.dorvefen.restapi.client.reply.mdx.RestApiClientMdxScriptResultT;
import rallemex.dorvefen.restapi.client.reply.table.RestApiClientTable;
import rallemex.dorvefen.restapi.client.request.RestApiClientRequest;
import rallemex.dorvefen.restapi.client.request.RestApiClientRequestKind;
import rallemex.dorvefen.restapi.client.request.mdx.RestApiClientExecuteMdxScriptT;
import rallemex.dorvefen.restapi.client.request.schema.infos.RestApiClientLoadedSchemas;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;

public class RestApiClientShell {
    public static final Logger LOG = Logger.getLogger("ic3.client");

    /**
     * Any exception from the run is logged instead of escaping main.
     */
    public static void main(String[] args) {
        CdLog4jUtils.configure(Level.INFO);
        try {
            doMain(args);
        } catch (Exception ex) {
            LOG.error("unexpected error", ex);
        }
    }

    public static void doMain(String[] args) throws Exception {
        CdLog4jUtils.configure(Level.INFO);
        RestApiClient client = new RestApiClient("http", "localhost", 8282, "/dorveFen/api", "admin", "admin");
        // DUMP_JSON is a static flag, so setting it affects every request made in this JVM, not
        // only the two below.
        RestApiClientRequest.DUMP_JSON = true;
        // Both calls use POST, so their parameters travel as a JSON body.
        RestApiClientTable reply = client.sendRequest(RestApiClientRequestKind.POST, new RestApiClientLoadedSchemas());
        reply.prettyPrint(System.out);

        RestApiClientMdxScriptResultT t = client.sendRequest(RestApiClientRequestKind.POST,
                new RestApiClientExecuteMdxScriptT()
                        .setSchemaName("Sales")
                        .setScript("select from sales")
                        .setJson(true));
    }
}
