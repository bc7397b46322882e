package rallemex.common.repository;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Reads beans of one class from XML; the errors are logged and give a null bean.
 */
public abstract class CdXmlBeanRepository<T> {

    protected static final Logger LOGGER = Logger.getLogger("dorveFen.xmlBeanRepository");

    protected final String friendlyName;
    protected final Class<? extends T> beanClass;

    protected CdXmlBeanRepository(final String friendlyName, final Class<? extends T> beanClass) {
        this.friendlyName = friendlyName;
        this.beanClass = beanClass;
    }

    /**
     * Reads the bean from the reader (closed here); null on error, reported.
     */
    @Nullable
    protected T unmarshallBean(final File file, final Reader reader, final String errInfo) {
        // The reader is closed on every path, including errors.
        try (Reader in = reader) {
            final Object bean = JAXBContext.newInstance(beanClass).createUnmarshaller().unmarshal(in);
            // cast throws ClassCastException when the XML root maps to another class; that is
            // reported like a parse error.
            return beanClass.cast(bean);
        } catch (JAXBException | IOException | ClassCastException ex) {
            reportUnmarshallBeanError(errInfo, ex);
            return null;
        }
    }

    /**
     * errInfo is appended directly, so it has to start with its own separator.
     */
    protected void reportUnmarshallBeanError(final String errInfo, final Exception ex) {
        LOGGER.error("[" + friendlyName + "] could not read the XML bean" + errInfo, ex);
    }
}
