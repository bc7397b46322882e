package rallemex.dorvefen.builder.factory.schema;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes schema files; once the listeners are registered, the definitions implementing
 * IOlapBuilderJaxbListener are called back when written (beforeMarshal) and read (afterUnmarshal).
 */
public final class OlapBuilderSchemaDefFactoryJaxbHelper {

    /**
     * Volatile, so listeners registered by one thread are seen by read and write in other threads.
     */
    @Nullable
    private static volatile Marshaller.Listener marshallerListener;
    @Nullable
    private static volatile Unmarshaller.Listener unmarshallerListener;

    private OlapBuilderSchemaDefFactoryJaxbHelper() {
    }

    /**
     * Until this is called both listeners are null, and setListener(null) leaves JAXB with no
     * listener, so no callbacks happen.
     */
    public static void registerJaxbListeners() {
        marshallerListener = new Marshaller.Listener() {
            @Override
            public void beforeMarshal(Object source) {
                if (source instanceof IOlapBuilderJaxbListener listener) {
                    listener.beforeMarshal();
                }
            }
        };
        unmarshallerListener = new Unmarshaller.Listener() {
            @Override
            public void afterUnmarshal(Object target, Object parent) {
                if (target instanceof IOlapBuilderJaxbListener listener) {
                    listener.afterUnmarshal();
                }
            }
        };
    }

    /**
     * Reads a schema file; the classes are the persistent classes of the builder.
     */
    public static IOlapBuilderSchemaDefFactory read(Reader reader, Class<?>[] classes) throws JAXBException {
        // A new JAXBContext is created on every call, from the classes given.
        Unmarshaller unmarshaller = JAXBContext.newInstance(classes).createUnmarshaller();
        unmarshaller.setListener(unmarshallerListener);
        // The root element must map to an IOlapBuilderSchemaDefFactory; otherwise the cast throws
        // ClassCastException.
        return (IOlapBuilderSchemaDefFactory) unmarshaller.unmarshal(reader);
    }

    public static void write(Writer writer, IOlapBuilderSchemaDefFactory factory, Class<?>[] classes) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(classes).createMarshaller();
        // Indented output, so the written schema files stay readable.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setListener(marshallerListener);
        marshaller.marshal(factory, writer);
    }
}
