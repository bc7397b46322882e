package rallemex.dorvefen.ux.common.utils;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;
import rallemex.dorvefen.ux.common.validation.UxValidationMessage;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class UxUtils {

    private UxUtils() {
    }

    /**
     * Date and time in the user's locale, in the server time zone; null for no date.
     */
    @Nullable
    public static String formatTimeServer(UxBabylonService babylon, @Nullable Date date) {
        if (date == null) {
            return null;
        }
        // A new DateFormat on each call, since DateFormat instances are not thread-safe. Uses the
        // JVM default time zone with the user's locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, babylon.getLocale()).format(date);
    }

    /**
     * As formatTimeServer, with a translated text when there is no next time.
     */
    public static String formatNextTimeServer(UxBabylonService babylon, @Nullable Date date) {
        if (date == null) {
            // Never null, unlike formatTimeServer: a missing date gives the translated
            // "noNextTime" text.
            return babylon.translate("noNextTime");
        }
        return formatTimeServer(babylon, date);
    }

    /**
     * The MDX range of an error location shifted by the offset of the script in the editor text;
     * null when the location is not within an MDX text.
     */
    @Nullable
    public static UxMdxRange setupMdxRange(int scriptOffset, @Nullable CdErrorLocation location) {
        // The offsets are relative to the script, e.g. offset 5 in a script starting at 100 gives
        // 105.
        if (location instanceof CdMdxLocation mdx) {
            // Only the offsets are shifted, not the line number.
            return new UxMdxRange(scriptOffset + mdx.offset(), scriptOffset + mdx.endOffset(), mdx.lineNumber());
        }
        if (location instanceof OlapInstrLocationRange range) {
            return new UxMdxRange(scriptOffset + range.from(), scriptOffset + range.to(), range.lineNumber());
        }
        return null;
    }

    /**
     * One ERROR message per error, in list order; an empty list gives a result with no messages.
     */
    public static UxValidationResult setupValidationResult(UxQueryContext context, OlapBabylonService babylon, List<? extends CdError<?, ?>> errors) {
        List<UxValidationMessage> messages = new ArrayList<>();
        for (CdError<?, ?> error : errors) {
            messages.add(asValidationMessage(babylon, error));
        }
        return new UxValidationResult(messages);
    }

    public static UxValidationResult setupValidationResult(UxQueryContext context, OlapBabylonService babylon, CdError<?, ?> error) {
        List<UxValidationMessage> messages = new ArrayList<>();
        messages.add(asValidationMessage(babylon, error));
        return new UxValidationResult(messages);
    }

    private static UxValidationMessage asValidationMessage(OlapBabylonService babylon, CdError<?, ?> error) {
        // Only contextual errors carry a property and contexts; others get null for both. Every
        // message is at ERROR level, so hasErrors is true whenever any error was given.
        if (error instanceof OlapContextualError contextual) {
            return new UxValidationMessage(UxStyleLevel.ERROR, contextual.getProperty(), contextual.getContexts(), error.asMessage(babylon));
        }
        return new UxValidationMessage(UxStyleLevel.ERROR, null, null, error.asMessage(babylon));
    }
}
