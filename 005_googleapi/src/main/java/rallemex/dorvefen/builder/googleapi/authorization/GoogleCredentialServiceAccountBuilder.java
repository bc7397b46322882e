/*
 * Builds Google credentials from a service-account key file resolved through the runtime context's
 * root file system. authorize first reads the file as a JSON key and scopes it to the requested
 * Google scope. If that fails and a service account id is configured, it reads the same file as a
 * P12 key for that id. authorize2 reads the JSON key through the google-auth library, and the file
 * is opened again on every call.
 */
package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * builder used to apply the credential on the request used to apply the request on google cloud services (api rest)
 */
public class GoogleCredentialServiceAccountBuilder implements OlapBuilderGoogleCredentialBuilder {
    /**
     * the account email
     */
    protected String serviceAccountId;
    /**
     * Path of the key file, resolved against the context's root file system; the same path serves
     * as a JSON key or as a P12 key.
     */
    protected String serviceAccountKeyFile;

    /**
     * constructor
     *
     * @param serviceAccountId
     * @param serviceAccountKeyFile
     */
    public GoogleCredentialServiceAccountBuilder(String serviceAccountId, String serviceAccountKeyFile) {
        this.serviceAccountId = serviceAccountId;
        this.serviceAccountKeyFile = serviceAccountKeyFile;
    }

    @Override
    public Credential authorize(OlapRuntimeContext context, String googleScope, String subscope) throws GeneralSecurityException, IOException {
        OlapFileSystem fs = context.getRootFileSystem();
        OlapFile trusted = fs.create(serviceAccountKeyFile);

        HttpTransport httpTransport = OlapBuilderGoogleApiConnection.HTTP_TRANSPORT;
        JsonFactory jsonFactory = OlapBuilderGoogleApiConnection.JSON_FACTORY;

        GoogleCredential cred;
        try {
            cred = GoogleCredential.fromStream(
                    FileUtils.openInputStream(trusted.__getUnderlying()),
                    httpTransport,
                    jsonFactory);

            // A key read from a stream without scopes has to be scoped before use; here it is
            // limited to the single scope passed in.
            if (cred.createScopedRequired()) {
                cred = cred.createScoped(Collections.singleton(googleScope));
            }
        } catch (Exception ex) {
            // falls back to a P12 key file when a service account id is given
            if (CdStringUtils.isEmpty(serviceAccountId)) {
                // Without an id the P12 form cannot be built, so the error from the JSON attempt
                // is thrown as it was.
                throw ex;
            }

            // The id names the account that the P12 key belongs to, because a P12 file holds only
            // the key.
            cred = new GoogleCredential
                    .Builder()
                    .setTransport(httpTransport)
                    .setJsonFactory(jsonFactory)
                    .setServiceAccountId(serviceAccountId)
                    .setServiceAccountScopes(Collections.singleton(googleScope))
                    .setServiceAccountPrivateKeyFromP12File(trusted.__getUnderlying())
                    .build();
        }

        return cred;
    }

    @Override
    public Credentials authorize2(OlapRuntimeContext context, String accountScope, String subSccope) throws IOException {
        OlapFileSystem fs = context.getRootFileSystem();
        OlapFile trusted = fs.create(serviceAccountKeyFile);
        FileInputStream serviceAccountStream = FileUtils.openInputStream(trusted.__getUnderlying());
        return ServiceAccountCredentials.fromStream(serviceAccountStream);
    }
}
