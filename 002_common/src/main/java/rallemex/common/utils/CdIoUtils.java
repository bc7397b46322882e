/*
 * Opens files as byte streams or readers in a given encoding. A file that is a zip archive is read
 * from its first entry, and a plain file has a matching byte order mark stripped.
 * getBufferedReader wraps getInputStream, which probes for a zip and otherwise falls back to
 * createInputStreamBOM. getFileReader chains such readers over a list of files into one sequence
 * of lines; when headers are declared, it drops the first line of every file after the first.
 * readAllLines and closeQuietly close their input without throwing.
 */
package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CdIoUtils {
    /**
     * Keyed by the charset name each mark reports, so BOM stripping applies only when the caller
     * passes exactly that name; filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, ByteOrderMark> bomMap = new HashMap<>();

    static {
        bomMap.put(ByteOrderMark.UTF_8.getCharsetName(), ByteOrderMark.UTF_8);
        bomMap.put(ByteOrderMark.UTF_16BE.getCharsetName(), ByteOrderMark.UTF_16BE);
        bomMap.put(ByteOrderMark.UTF_16LE.getCharsetName(), ByteOrderMark.UTF_16LE);
        bomMap.put(ByteOrderMark.UTF_32BE.getCharsetName(), ByteOrderMark.UTF_32BE);
        bomMap.put(ByteOrderMark.UTF_32LE.getCharsetName(), ByteOrderMark.UTF_32LE);
    }

    public static InputStream createInputStreamBOM(File file, String encoding) throws FileNotFoundException {
        // An encoding not in the map gives null and a plain stream with no BOM removal; with a
        // known mark, BOMInputStream skips that mark when the file starts with it.
        ByteOrderMark bom = bomMap.get(encoding);
        try {
            return bom != null
                    ? new BOMInputStream(new FileInputStream(file), bom)
                    : new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            // Rethrown unchanged so callers still see the checked exception this method declares.
            throw ex;
        } catch (IOException ex) {
            // the BOMInputStream constructor of this commons-io version declares IOException
            throw new UncheckedIOException(ex);
        }
    }

    // Zipped files are read from their first entry; plain files are opened with BOM handling.
    public static InputStream getInputStream(File file, String encoding) throws IOException {
        // A file that is not a zip yields no entry, so the probe stream is closed and the file is
        // reopened from its start; for a zip, the returned stream is positioned at the first
        // entry's data and ends with that entry, and no BOM handling applies.
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(file));
        if (inputStream.getNextEntry() == null) {
            inputStream.close();
            return createInputStreamBOM(file, encoding);
        } else {
            return inputStream;
        }
    }

    /**
     * The returned reader keeps the open reader, the index of the next file to open and the name
     * of the file being read; it is not synchronized.
     */
    public static CdLineReader getFileReader(List<File> jfiles, String encoding, boolean hasHeader) {
        return new CdLineReader() {

            private BufferedReader currentStream;
            private int pos = 0;
            private String currentFileName = "";


            @Override
            public String getCurrentFileName() {
                return currentFileName;
            }

            @Override
            public void forEachFileName(Consumer<String> action) {
                jfiles.forEach(f -> action.accept(f.getName()));
            }

            @Override
            @Nullable
            public String readLine() throws IOException {

                // pos is incremented before the header check, so pos > 1 means the file just
                // opened is not the first; with three files and hasHeader, file 1's header is
                // returned as a line and the first lines of files 2 and 3 are dropped.
                if (currentStream == null) {
                    if (pos >= jfiles.size()) {
                        return null;
                    } else {
                        File file = jfiles.get(pos++);
                        currentFileName = file.getName();
                        currentStream = getBufferedReader(file, encoding);
                        if (hasHeader && pos > 1) {
                            currentStream.readLine();
                        }
                    }

                }

                String line = currentStream.readLine();

                // At the end of a file it closes it and recurses into the next one, so an empty
                // file is passed over; null is returned only once every file is used up.
                if (line == null) {
                    currentStream.close();
                    currentStream = null;
                    return readLine();
                } else {
                    return line;
                }
            }

            @Override
            public void closeQuietly() {
                // Both close methods reset pos, so a later readLine starts over at the first file;
                // currentFileName keeps the last name.
                IOUtils.closeQuietly(currentStream);
                pos = 0;
                currentStream = null;
            }


            @Override
            public void close() throws IOException {
                if (currentStream != null) currentStream.close();
                pos = 0;
                currentStream = null;
            }
        };
    }

    @NotNull
    public static BufferedReader getBufferedReader(File file, String encoding) throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(file, encoding), encoding));
    }


    public static List<String> readAllLines(InputStream in) throws IOException {
        try {
            // Always decodes as UTF-8, and the stream is closed even when reading fails.
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void closeQuietly(Reader reader) {
        IOUtils.closeQuietly(reader);
    }
}
