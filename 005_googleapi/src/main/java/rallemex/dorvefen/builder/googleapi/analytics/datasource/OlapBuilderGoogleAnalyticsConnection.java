package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.Account;
import com.google.api.services.analytics.model.Accounts;
import com.google.api.services.analytics.model.Profile;
import com.google.api.services.analytics.model.Profiles;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.CdTempException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleIOException;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Before a query, resolves the website URL to a profile id and time zone.
 */
public class OlapBuilderGoogleAnalyticsConnection extends OlapBuilderGoogleApiConnection<Analytics, OlapBuilderGoogleAnalyticsDataSource> {

    public static final String ANALYTICS_READONLY = "https://www.googleapis.com/auth/analytics.readonly";

    private String profileId;
    private String timeZone;

    public OlapBuilderGoogleAnalyticsConnection(OlapBuilderGoogleAnalyticsDataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected Analytics buildClient(HttpRequestInitializer initializer, HttpTransport httpTransport, JsonFactory jsonFactory) {
        return build(initializer, httpTransport, jsonFactory);
    }

    public Analytics.Data.Ga getAnalytics() {
        return jsonClient.data().ga();
    }

    public static Profiles getProfiles(Analytics jsonClient, String accountId) throws IOException {
        return jsonClient.management().profiles().list(accountId, "~all").execute();
    }

    /**
     * On a miss, the full profile list travels inside the temp exception so the error can list
     * every known website.
     */
    public static Profile getExistingMatchingProfile(Analytics jsonClient, String accountId, String websiteUrl) throws IOException, CdTempException {
        Profile prof = getMatchingProfile(jsonClient, accountId, websiteUrl);
        if (prof != null) {
            return prof;
        }

        // Websites don't match.
        Profiles profiles = getProfiles(jsonClient, accountId);
        throw new CdTempException(profiles);
    }

    @Nullable
    private static Profile getMatchingProfile(Analytics jsonClient, String accountId, String websiteUrl) throws IOException {
        Profiles profiles = getProfiles(jsonClient, accountId);
        for (Profile profile : profiles.getItems()) {
            if (profile.getWebsiteUrl().toUpperCase().endsWith(websiteUrl.toUpperCase())) {
                return profile;
            }
        }
        return null;
    }

    @Override
    public void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        super.onOpen(context);

        // No website means no profile lookup; profileId and timeZone stay null.
        if (dataSource.getWebsiteUrl() == null) {
            return;
        }

        String websiteUrl = dataSource.getWebsiteUrl();

        try {
            String gaAccountId = dataSource.getGaAccountId();
            Account account;
            // With no stored account id, every account is searched for one that has a matching
            // profile. The account found is not saved back to the data source.
            if (gaAccountId == null) {
                account = getExistingMatchingAccount(jsonClient, websiteUrl);
                gaAccountId = account.getId();
            }
            Profile profile = getExistingMatchingProfile(jsonClient, gaAccountId, websiteUrl);

            timeZone = profile.getTimezone();
            // The "ga:" prefix is the form the reporting call expects for a profile id.
            profileId = "ga:" + profile.getId();
        } catch (CdTempException ex) {
            // throwBuilderError always throws, so the method never falls through with an unset
            // profile.
            throwBuilderError(websiteUrl, ex);
        } catch (GoogleJsonResponseException ex) {
            // Handled before IOException, which both of these extend; reordering would send them
            // to the generic IO error.
            throw OlapGoogleApiError.error("Datasource", dataSource.getName(), ex);
        } catch (TokenResponseException ex) {
            throw OlapGoogleApiError.error("Datasource", dataSource.getName(), ex);
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.IO_ERROR, ex.getMessage());
        }
    }

    private static StringBuilder getAllWebsites(List<Profile> items) {
        StringBuilder websites = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Profile profile = items.get(i);
            // Comma-separated with no leading comma, e.g. "a.com,b.com".
            websites.append(i == 0 ? "" : ",").append(profile.getWebsiteUrl());
        }
        return websites;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    @Override
    public String getAccountScope() {
        return ANALYTICS_READONLY;
    }

    @Override
    public String getSubSccope() {
        return dataSource.getWebsiteUrl();
    }

    @Nullable
    // Used in Ux Wizards
    /* default */ static Account getExistingMatchingAccount(Credential credential, String websiteToCheck) {
        Analytics client = build(credential, HTTP_TRANSPORT, JSON_FACTORY);
        return getExistingMatchingAccount(client, websiteToCheck);
    }

    @NotNull
    private static Account getExistingMatchingAccount(Analytics client, String websiteToCheck) {
        try {
            Accounts accounts = client.management().accounts().list().execute();

            List<Account> items = accounts.getItems();
            // Zero accounts gets its own message so it isn't reported as a website mismatch.
            if (items.isEmpty()) {
                throw new OlapBuilderErrorException(OlapGoogleApiError.UNEXPECTED_ERROR,
                        "The credentials have no accounts associated, at least one account is mandatory");
            }

            // One profile-list request per account until a match; cost grows with the number of
            // accounts.
            for (Account account : items) {
                if (getMatchingProfile(client, account.getId(), websiteToCheck) != null) {
                    return account;
                }
            }
            // Reached only when accounts exist but none has a matching website.
            throw new CdRuntimeException("Could not find an account with access to website [" + websiteToCheck + "]");
        } catch (IOException e) {
            throw new OlapBuilderGoogleIOException(e);
        }
    }

    private static Analytics build(HttpRequestInitializer initializer, HttpTransport httpTransport, JsonFactory jsonFactory) {
        final Analytics.Builder builder = new Analytics
                .Builder(httpTransport, jsonFactory, initializer)
                .setApplicationName("dorveFen Local App");
        if (getRootUrl() != null) {
            builder.setRootUrl(getRootUrl());
        }
        return builder.build();
    }

    private static void throwBuilderError(String websiteUrl, CdTempException ex) {
        Profiles profiles = ex.get();
        StringBuilder websites = getAllWebsites(profiles.getItems());
        throw new OlapBuilderErrorException(OlapGoogleApiError.GA_WEBSITE_NOT_FOUND, websiteUrl, websites.toString());
    }
}
