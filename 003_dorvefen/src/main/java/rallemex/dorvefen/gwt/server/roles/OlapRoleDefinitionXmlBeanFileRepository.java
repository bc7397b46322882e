/*
 * Loads the role definitions from one fixed file name inside the given roles directory. The file
 * is decoded as UTF-8, with a byte-order mark handled by CdIoUtils. Parsing itself is left to the
 * inherited unmarshallBean overload, and LOGGER and reportUnmarshallBeanError also come from the
 * base class. A missing file or a null parse result becomes a RuntimeException, so callers either
 * get definitions or an exception.
 */
package rallemex.dorvefen.gwt.server.roles;

import rallemex.common.repository.CdXmlBeanRepository;
import rallemex.common.utils.CdIoUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionXmlBeanFileRepository extends CdXmlBeanRepository<OlapRoleDefinitions> {
    private final File beanDirectory;
    private final String beanFileEncoding;

    public OlapRoleDefinitionXmlBeanFileRepository(File rolesDirectory) {
        super("Roles definition factory", OlapRoleDefinitions.class);
        this.beanDirectory = rolesDirectory;
        this.beanFileEncoding = "UTF-8";
    }

    /**
     * There are two distinct failures: the file is absent, or it exists but unmarshalling returned
     * null. Each has its own message naming the path.
     */
    public OlapRoleDefinitions unmarshallExistingRoleDefinitions() {
        File file = getRolesFile();
        if (file == null) {
            throw new RuntimeException("Missing role definitions [dorveFenRoles.icc-roles] from [" + beanDirectory.getAbsolutePath() + "]");
        }

        LOGGER.warn("Un-marshalling role definitions from file [" + file.getAbsolutePath() + "]");
        OlapRoleDefinitions bean = unmarshallBean(file);
        if (bean == null) {
            throw new RuntimeException("Could not retrieve the role definitions file [" + file.getAbsolutePath() + "]");
        }

        return bean;
    }

    @Nullable
    private File getRolesFile() {
        // isFile is false both when the path is missing and when it is a directory; both cases
        // count as missing.
        File roles = new File(beanDirectory, "dorveFenRoles.icc-roles");
        if (roles.isFile()) {
            return roles;
        }

        return null;
    }

    @Nullable
    private OlapRoleDefinitions unmarshallBean(File file) {
        String errInfo = " file [" + file.getAbsolutePath() + "]";

        try {
            InputStream in = CdIoUtils.createInputStreamBOM(file, beanFileEncoding);
            Reader reader = new BufferedReader(new InputStreamReader(in, beanFileEncoding));

            return unmarshallBean(file, reader, errInfo);

        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            reportUnmarshallBeanError(errInfo, ex);
            return null;
        }
    }
}
