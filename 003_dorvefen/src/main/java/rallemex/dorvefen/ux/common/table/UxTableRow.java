package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class UxTableRow implements UxSerializable {

    /**
     * The cell list is kept as given, not copied.
     */
    private final List<UxTableCell> cells;
    @Nullable private UxStyleLevel style;
    @Nullable private String tooltip;
    /**
     * Property tables show the value cell preformatted (e.g. multi-line text).
     */
    private boolean preValue;

    public UxTableRow(List<UxTableCell> cells) {
        this.cells = cells;
    }

    /**
     * Two cells, the property name then its value; the value may be null.
     */
    public static UxTableRow createAsPreValue(String property, @Nullable String value) {
        UxTableRow row = new UxTableRow(Arrays.asList(new UxTableCell(property), new UxTableCell(value)));
        row.preValue = true;
        return row;
    }

    public List<UxTableCell> getCells() {
        return cells;
    }

    /**
     * withStyle and withTooltip change this row and return it, so they chain; null clears the
     * setting.
     */
    public UxTableRow withStyle(@Nullable UxStyleLevel style) {
        this.style = style;
        return this;
    }

    public UxTableRow withTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
        return this;
    }
}
