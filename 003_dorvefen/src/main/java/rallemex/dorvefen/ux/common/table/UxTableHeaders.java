package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

/**
 * Column headers: the column id (used for sorting) and its translated caption.
 */
@SuppressWarnings("unused")
public class UxTableHeaders implements UxSerializable {

    /**
     * Header order is column order: a header's index must match its cell index in every row, since
     * sorting relies on it.
     */
    private final List<Header> headers = new ArrayList<>();

    private UxTableHeaders() {
    }

    public static UxTableHeaders create(UxBabylonService babylon, String... ids) {
        UxTableHeaders headers = new UxTableHeaders();
        for (String id : ids) {
            headers.add(babylon, id);
        }
        return headers;
    }

    /**
     * Headers whose captions are the ids themselves (e.g. the column names of a data table).
     */
    public static UxTableHeaders createRaw(String... ids) {
        // Captions are not translated.
        UxTableHeaders headers = new UxTableHeaders();
        for (String id : ids) {
            headers.headers.add(new Header(id, id));
        }
        return headers;
    }

    public UxTableHeaders add(UxBabylonService babylon, String id) {
        // The id stays untranslated so sorting can match orderBy against it; only the caption is
        // translated.
        headers.add(new Header(id, babylon.translate(id)));
        return this;
    }

    /**
     * Builds a new list on each call; with duplicate ids, sorting uses the first match.
     */
    public List<String> getIds() {
        List<String> ids = new ArrayList<>();
        for (Header header : headers) {
            ids.add(header.id);
        }
        return ids;
    }

    public List<String> getCaptions() {
        List<String> captions = new ArrayList<>();
        for (Header header : headers) {
            captions.add(header.caption);
        }
        return captions;
    }

    private record Header(String id, String caption) implements UxSerializable {
    }
}
