package rallemex.dorvefen.ux.common.usecase;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Extra title of a use case opened on one entity: the parent use case (e.g. the list), the
 * entity caption and its bookmark.
 */
@SuppressWarnings("unused")
public class UxUseCaseTitle implements UxSerializable {

    @Nullable
    private final UxUseCase parent;
    private final String title;
    @Nullable
    private final String bookmark;

    /**
     * Only the title is required; parent and bookmark may be null. The parent is held as a whole
     * use case, not by id.
     */
    public UxUseCaseTitle(@Nullable UxUseCase parent, String title, @Nullable String bookmark) {
        this.parent = parent;
        this.title = title;
        this.bookmark = bookmark;
    }
}
