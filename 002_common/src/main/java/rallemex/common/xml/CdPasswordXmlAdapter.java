package rallemex.common.xml;

import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdPasswordUtils;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * Passwords in the XML files: written obfuscated (see CdPasswordUtils); read either obfuscated or
 * clear, possibly through parameters ${name} (see CdXmlParametersUtils).
 */
public class CdPasswordXmlAdapter extends XmlAdapter<String, CdPassword> {

    @Override
    @Nullable
    public CdPassword unmarshal(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        // Parameters are replaced before decoding, so a parameter may hold either an "OBF:" text
        // or a clear one. The text as read is passed too.
        return new CdPassword(CdPasswordUtils.deObfuscate(unmarshalVariable(value)), value);
    }

    @Override
    @Nullable
    public String marshal(@Nullable final CdPassword password) {
        if (password == null) {
            return null;
        }
        if (password.obfuscated != null) {
            // When set, this is written back as is rather than derived again from the clear value.
            return password.obfuscated;
        }
        return password.clear != null ? CdPasswordUtils.obfuscate(password.clear) : null;
    }

    /**
     * The value with its parameters ${name} replaced.
     */
    @Nullable
    public static String unmarshalVariable(@Nullable final String value) {
        return CdXmlParametersUtils.replace(value);
    }
}
