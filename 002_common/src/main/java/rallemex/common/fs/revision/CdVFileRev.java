/*
 * Describes one stored revision of a versioned file: the revision's file on disk, the main file's
 * name, and optional actions and payload. A revision is identified either by a legacy name of the
 * form r<digits>.zip or by a UTC timestamp written in its file name. When neither can be read, the
 * timestamp methods fall back to the file's modification time. Bookmark, operation and author
 * lookups scan the action list that CdVFileRevAction.create builds from properties.
 */
package rallemex.common.fs.revision;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class CdVFileRev {
    /**
     * Matches only a whole name such as r12.zip, capturing 12; names such as r12.zip.bak or
     * R12.zip do not match.
     */
    private final static Pattern DEPRECATED_FILE_NUMBER_PATTERN = Pattern.compile("^r(\\d+)\\.zip$");

    public static final String BOOKMARK = "bookmark";
    public static final String OPERATION = "operation";
    public static final String OPERATION_BY = "operationBy";

    private final String mainFileName; // original file name
    private final File file;

    /**
     * Holds the captured number, or -1 when the file name does not match the legacy pattern; -1 is
     * the marker that selects the timestamp-based paths below.
     */
    private final int number; // actually deprecated number
    /**
     * May be null when the revision has no actions; every lookup below checks for null before
     * scanning.
     */
    private final List<CdVFileRevAction> actions;
    @Nullable
    private final String payload;

    public CdVFileRev(String mainFileName, File file, @Nullable List<CdVFileRevAction> actions, @Nullable String payload) {
        this.mainFileName = mainFileName;
        this.file = file;

        final Matcher matcher = DEPRECATED_FILE_NUMBER_PATTERN.matcher(file.getName());
        if (matcher.find()) {
            // group(1) is all digits, but a run of digits too long for an int makes parseInt throw
            // NumberFormatException out of the constructor.
            this.number = Integer.parseInt(matcher.group(1));
        } else {
            this.number = -1;
        }

        this.actions = actions;
        this.payload = payload;
    }

    public String getMainFileName() {
        return mainFileName;
    }

    public File getFile() {
        return file;
    }

    public String getRevFileName() {
        return file.getName();
    }

    /**
     * Gives the number as text for legacy revisions, for example "12" for r12.zip, and the full
     * file name otherwise.
     */
    public String getRevFileNameS() {
        return number != -1 ? String.valueOf(number) : file.getName();
    }

    /**
     * Returns the legacy number itself when there is one. Otherwise the file name is parsed as a
     * UTC timestamp in milliseconds, and if it does not parse, the error is logged and the file's
     * modification time is used instead.
     */
    public long getRevFileNameS_value() {
        if (number != -1) {
            return number;
        }

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = df.parse(file.getName());
            return date.getTime();
        } catch (ParseException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not get the timestamp of the revision : " + file.getPath());
            return file.lastModified();
        }
    }

    /**
     * Unlike getRevFileNameS_value, this never uses the legacy number: numbered revisions go
     * straight to the modification time, and timestamp-named ones reach it only when the name
     * fails to parse.
     */
    public long getAutoCleanupCreationTimestamp() {
        if (number == -1) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = df.parse(file.getName());
                return date.getTime();
            } catch (ParseException ex) {
                CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not get the creation timestamp of the revision : " + file.getPath(), ex);
            }
        }

        final long lastModified = file.lastModified();
        // File.lastModified returns 0 when the time cannot be read, for example if the file is
        // missing, so the current time is returned instead of 0.
        if (lastModified == 0) {
            CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not get the creation timestamp of the revision : " + file.getPath());
            return new Date().getTime();
        }

        return lastModified;
    }

    @Nullable
    public String getLastModifiedS() {
        final long modified = file.lastModified();
        // A zero time is reported as null rather than being formatted as the epoch.
        if (modified == 0) {
            CdVFileSystem.LOGGER.error("[vfs] could not retrieve the revision timestamp : " + file.getPath());
            return null;
        }
        Date timestamp = new Date(modified);
        // Uses the same pattern and UTC zone as the parsing methods, so the text has the same form
        // as a timestamp-style revision name.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(timestamp);
    }

    public boolean hasBookmark() {
        if (actions != null) {
            for (CdVFileRevAction action : actions) {
                if (action.isBookmark()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public String getBookmark() {
        if (actions != null) {
            for (CdVFileRevAction action : actions) {
                if (action.isBookmark()) {
                    return action.message;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-empty messageBy from any action, bookmark or operation alike; in lists
     * built by CdVFileRevAction.create only one action carries an author, so this is that author.
     */
    @Nullable
    public String getOperationBy() {
        if (actions != null) {
            for (CdVFileRevAction action : actions) {
                if (CdStringUtils.isNotEmpty(action.messageBy)) {
                    return action.messageBy;
                }
            }
        }
        return null;
    }

    @Nullable
    public String getOperation() {
        if (actions != null) {
            for (CdVFileRevAction action : actions) {
                if (action.isOperation()) {
                    return action.message;
                }
            }
        }
        return null;
    }

    @Nullable
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // A trailing * marks a bookmarked revision, for example r12.zip*.
        return file.getName() + (hasBookmark() ? "*" : "");
    }
}
