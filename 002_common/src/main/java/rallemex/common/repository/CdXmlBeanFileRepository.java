package rallemex.common.repository;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdIoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.jetbrains.annotations.Nullable;

/**
 * Beans saved one a file (name.extension) under a directory.
 */
public class CdXmlBeanFileRepository<T extends CdXmlBean> extends CdXmlBeanRepository<T> {

    private final CdVFileSystem vfs;
    private final File beanDirectory;
    private final String encoding;
    private final String extension;

    public CdXmlBeanFileRepository(final CdVFileSystem vfs, final File beanDirectory, final String encoding, final String extension,
                                   final String friendlyName, final Class<? extends T> beanClass) {
        super(friendlyName, beanClass);
        this.vfs = vfs;
        this.beanDirectory = beanDirectory;
        this.encoding = encoding;
        // The extension is kept with its dot, e.g. "xml" and ".xml" both give ".xml". The file
        // filter and the new file names rely on this.
        this.extension = extension.startsWith(".") ? extension : "." + extension;
    }

    public File getBeanDirectory() {
        return beanDirectory;
    }

    /**
     * The bean of the file (knowing its file), null on error (reported).
     */
    @Nullable
    public T unmarshallBean(final File file) {
        // The leading space is there because the text is appended to the error message.
        final String errInfo = " file [" + file.getAbsolutePath() + "]";
        try {
            // An unknown encoding throws UnsupportedEncodingException, an IOException, so it is
            // reported and null is returned like any read error.
            final T bean = unmarshallBean(file, new BufferedReader(new InputStreamReader(CdIoUtils.createInputStreamBOM(file, encoding), encoding)),
                    errInfo);
            // The file is only recorded on a bean that was read.
            if (bean != null) {
                bean.setXmlFile(file);
            }
            return bean;
        } catch (IOException ex) {
            reportUnmarshallBeanError(errInfo, ex);
            return null;
        }
    }

    /**
     * The beans of the files of a directory (relative to the bean directory), the unreadable ones
     * being skipped.
     */
    public Iterable<T> unmarshallBeans(final String relativePath) throws IOException {
        final File directory = new File(beanDirectory, relativePath);
        final List<T> beans = new ArrayList<>();
        // A missing directory, or one that is a plain file, gives an empty result rather than an
        // error.
        if (!directory.isDirectory()) {
            return beans;
        }
        final List<File> files = new ArrayList<>();
        // The extension match is case-sensitive, and only regular files are kept.
        vfs.forEachFile(directory, path -> path.getFileName().toString().endsWith(extension) && path.toFile().isFile(),
                vPath -> files.add(vPath.path.toFile()));
        // Files are sorted in the natural File order so the beans come back in a stable order.
        files.sort(null);
        for (final File file : files) {
            // A bean that cannot be read has already been logged and is left out.
            final T bean = unmarshallBean(file);
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * Gives the file (the bean's one, else named after the bean in the directory) and the XML
     * content of the bean to the callback, which saves it.
     */
    public <E extends Exception> void saveBeanForUX(final File directory, final T bean, final CdXmlBeanFileRepositoryConsumer<File, byte[], E> callback)
            throws E {
        // A bean that already has a file keeps it; the directory is only used for a bean that has
        // none.
        File file = bean.getXmlFile();
        if (file == null) {
            file = new File(directory, CdVFileSystem.toFileName(bean.getName()) + extension);
            // The file is set before marshalling, so the bean keeps it even if marshalling then
            // fails.
            bean.setXmlFile(file);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Writer writer = new OutputStreamWriter(out, encoding)) {
            final Marshaller marshaller = JAXBContext.newInstance(beanClass).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The declared XML encoding must match the writer's, or the declaration would not
            // describe the bytes.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            marshaller.marshal(bean, writer);
        } catch (JAXBException | IOException ex) {
            throw new RuntimeException("[" + friendlyName + "] could not write the XML bean [" + bean.getName() + "]", ex);
        }
        // The callback runs only after the whole bean was marshalled, and the writer is closed by
        // then so all bytes are in out.
        callback.accept(file, out.toByteArray());
    }
}
