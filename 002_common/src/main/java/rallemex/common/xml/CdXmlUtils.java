package rallemex.common.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.ValidationEvent;

public abstract class CdXmlUtils {

    public static Object unmarshall(final String encoding, final File file, final Class<?> clazz)
            throws UnsupportedEncodingException, FileNotFoundException, JAXBException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), encoding)) {
            return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(reader);
        } catch (UnsupportedEncodingException | FileNotFoundException ex) {
            // Rethrown as is, because these come from opening the reader and the IOException
            // clause below would otherwise wrap them.
            throw ex;
        } catch (IOException ex) {
            // closing failed: the content has been read
            throw new JAXBException(ex);
        }
    }

    /**
     * With strict, any unexpected content (unknown element or attribute, invalid value) fails
     * instead of being ignored.
     */
    public static Object unmarshall(final boolean strict, final String encoding, final File file, final Class<?> clazz)
            throws JAXBException, IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), encoding)) {
            final Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
            if (strict) {
                // Returning false stops the unmarshalling, so errors and fatal errors fail while
                // warnings go on.
                unmarshaller.setEventHandler(event -> event.getSeverity() == ValidationEvent.WARNING);
            }
            return unmarshaller.unmarshal(reader);
        }
    }

    /**
     * Reads the content of the file through the reader (the file names the errors).
     */
    public static Object unmarshall(final File file, final Reader reader, final Class<?>[] classes) throws JAXBException {
        try {
            // The reader is not closed here; the caller keeps ownership of it.
            return JAXBContext.newInstance(classes).createUnmarshaller().unmarshal(reader);
        } catch (JAXBException ex) {
            throw new JAXBException("could not read [" + file.getAbsolutePath() + "]", ex);
        }
    }

    public static void marshall(final Writer writer, final Object bean, final Class<?>... classes) throws JAXBException {
        final Marshaller marshaller = JAXBContext.newInstance(classes).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(bean, writer);
    }

    /**
     * A valid XML element name: each character not allowed is written _xHHHH_ (its UTF-16 code in
     * hexadecimal), as XMLA does (e.g. "my name" gives my_x0020_name).
     */
    public static String escapeForTagName(final String name) {
        final StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // E.g. "1a" gives _x0031_a, since a name cannot start with a digit. A character
            // outside the BMP is written as two escaped surrogate codes.
            final boolean valid = i == 0
                    ? (Character.isLetter(c) || c == '_')
                    : (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.');
            // "_x" would be read as the start of an escape
            final boolean escapeStart = c == '_' && i + 1 < name.length() && name.charAt(i + 1) == 'x';
            if (valid && !escapeStart) {
                sb.append(c);
            } else {
                sb.append(String.format("_x%04X_", (int) c));
            }
        }
        return sb.toString();
    }
}
