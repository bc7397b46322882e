/*
 * Fetches, from Microsoft Graph, the IDs of the security-enabled groups listed under a user's
 * memberOf. configure must run first: it stores the authority, client id and secret, which are the
 * only state the instance keeps. userInfo then gets an app-only token through the MSAL
 * client-credentials flow, pages through users/{id}/memberOf with that token, and wraps the
 * collected IDs in an MSGraphUserInfo. A failure in either step is logged and turns into a null
 * result instead of an exception.
 */
package rallemex.dorvefen.server.authentication.azureadb2c.microsoft.graph;

import com.google.gson.Gson;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.server.authentication.azureadb2c.AzureADB2C;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_AuthorityHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_HttpClientHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class MSGraphAPI_Helper {
    /**
     * Used only for the per-group attribute dump, which can be enabled apart from the general auth
     * log.
     */
    public static final Logger LOGGER = AzureADB2C.LOGGER;
    public static final Logger LOGGER_GROUPS = AzureADB2C.LOGGER_GROUPS;

    /**
     * The ".default" scope asks for whatever application permissions the client has been granted
     * on Graph, instead of naming single permissions.
     */
    public static final String MS_GRAPH_API_DEFAULT_SCOPE = "https://graph.microsoft.com/.default";
    public static final String MS_GRAPH_API = "https://graph.microsoft.com/v1.0/";

    /**
     * Null until configure runs; if accessToken runs before that, new URL(null) throws, the error
     * is caught and no token is returned.
     */
    private String authority;
    private String clientId;
    private String clientSecret;

    public void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
        authority = configuration.getConfigurationStringProperty("authority");
        clientId = configuration.getConfigurationStringProperty("clientId");
        clientSecret = configuration.getConfigurationStringProperty("clientSecret");

        OlapLoggers.AUTHENTICATION.info("[auth]            clientId : " + clientId);
        // The secret is never written to the log; only a placeholder is.
        OlapLoggers.AUTHENTICATION.info("[auth]        clientSecret : " + "...");
        OlapLoggers.AUTHENTICATION.info("[auth]           authority : " + authority);

        // The checks run after the values are logged, so a bad value still shows up in the log,
        // and only the first missing setting is reported.
        if (CdStringUtils.isEmpty(authority)) {
            throw new OlapAuthenticationServiceException (true, "Azure AD B2C : missing Graph API authority configuration");
        }
        if (CdStringUtils.isEmpty(clientId)) {
            throw new OlapAuthenticationServiceException (true, "Azure AD B2C : missing Graph API clientId configuration");
        }
        if (CdStringUtils.isEmpty(clientSecret)) {
            throw new OlapAuthenticationServiceException (true, "Azure AD B2C : missing Graph API clientSecret configuration");
        }
    }

    /**
     * Returns null only when no token could be obtained. When the membership lookup fails, the
     * null list becomes an empty group list in MSGraphUserInfo, so callers cannot tell a failure
     * from a user with no groups.
     */
    @Nullable
    public MSGraphUserInfo userInfo(String userId) {
        LOGGER.info("[auth] MS Graph API retrieving user info for : " + userId);

        String accessToken = accessToken();
        if (accessToken == null) {
            return null;
        }

        List<String> groupOIDs = groupOIDs(accessToken, userId);

        return new MSGraphUserInfo(groupOIDs);
    }

    /**
     * A new ConfidentialClientApplication is built on every call, so no token or client instance
     * is carried over from one call to the next. Any exception, including a bad authority URL, is
     * logged and yields null.
     */
    @Nullable
    private String accessToken() {
        try {
            // B2C authorities must be passed through b2cAuthority() rather than authority(), so
            // the URL's type picks the builder call.
            boolean b2c = AzureADB2C_AuthorityHelper.detectB2CAuthorityType(new URL(authority));

            ConfidentialClientApplication app;
            if (!b2c) {
                app = ConfidentialClientApplication.builder(
                    clientId,
                    ClientCredentialFactory.createFromSecret(clientSecret)
                    )
                    .executorService(AzureADB2C.executorService())
                    .authority(authority)
                    .build();
            }
            else {
                app = ConfidentialClientApplication.builder(
                    clientId,
                    ClientCredentialFactory.createFromSecret(clientSecret)
                    )
                    .executorService(AzureADB2C.executorService())
                    .b2cAuthority(authority)
                    .build();
            }

            ClientCredentialParameters clientCredentialParam = ClientCredentialParameters.builder(
                Collections.singleton(MS_GRAPH_API_DEFAULT_SCOPE)
                ).build();

            CompletableFuture<IAuthenticationResult> future = app.acquireToken(clientCredentialParam);

            // Blocks the calling request thread until the token request, run on the shared
            // AzureADB2C executor, completes or fails.
            IAuthenticationResult result = future.get();

            return result.accessToken();
        }
        catch (Throwable ex) {
            LOGGER.error("[auth] MS Graph API access-token error", ex);
            return null;
        }
    }

    @Nullable
    private static List<String> groupOIDs(String accessToken, String userId) {
        try {
            List<String> groupOIDs = new ArrayList<>();
            // userId is appended as is, so it must already be a value Graph accepts in the path.
            // Later pages are read from the "@odata.nextLink" of the previous response.
            String nextLink = MS_GRAPH_API + "users/" + userId + "/memberOf";
            while (nextLink != null) {
                URL url = new URL(nextLink);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Accept", "application/json");

                String response = AzureADB2C_HttpClientHelper.getResponseStringFromConn(conn);
                // The body is read before the status is checked so that it can be included in the
                // error log.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LOGGER.error("[azure] MS Graph API memberOf response error [" + responseCode + "] : " + response);
                    return null;
                }
                if (CdStringUtils.isEmpty(response)) {
                    LOGGER.error("[azure] MS Graph API memberOf response is empty");
                    return null;
                }

                Gson gson = new Gson();
                // Gson maps a raw JSON object to nested Maps and Lists, with booleans as Boolean
                // and numbers as Double, which the instanceof checks below rely on.
                Map<String, Object> attributes = gson.fromJson(response, Map.class);
                Object value = attributes.get("value");
                // A page with no "value" list adds nothing, but its next link is still followed.
                if (value instanceof List) {
                    List<Map<String, Object>> groups = (List<Map<String, Object>>) value;

                    for (Map<String, Object> group : groups) {
                        if (LOGGER_GROUPS.isDebugEnabled()) {
                            LOGGER_GROUPS.debug("[azure] MS Graph API Group");
                            for (Map.Entry<String, Object> entry : group.entrySet()) {
                                String k = entry.getKey();
                                Object v = entry.getValue();
                                if (v != null) {
                                    LOGGER_GROUPS.debug("  " + entry.getKey() + " : " + entry.getValue());
                                }
                            }
                        }

                        // Only a Boolean true counts; entries where securityEnabled is missing,
                        // false or not a Boolean are skipped. For example,
                        // [{id:"a",securityEnabled:true},{id:"b",securityEnabled:false},{id:"c"}]
                        // yields ["a"].
                        Object securityEnabled = group.get("securityEnabled");
                        if (securityEnabled instanceof Boolean) {
                            if ((Boolean) securityEnabled) {
                                Object oid = group.get("id");
                                if (oid != null) {
                                    // IDs are appended in response order and duplicates are not
                                    // removed.
                                    groupOIDs.add(oid.toString());
                                }
                            }
                        }
                    }
                }
                Object next = attributes.get("@odata.nextLink");
                // The loop ends once a response has no string "@odata.nextLink".
                nextLink = next instanceof String ? (String) next : null;
            }

            // Empty when the user has no security-enabled group entries.
            return groupOIDs;
        }
        catch (Throwable ex) {
            LOGGER.error("[auth] MS Graph API memberOf error", ex);
            return null;
        }
    }
}
