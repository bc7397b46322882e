package rallemex.dorvefen.ux.common.file;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.console.queries.upload.UxFileType;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What a query accepts as file upload: how many files, of which type and extension, the
 * confirmation message and extra parameters.
 */
@SuppressWarnings("unused")
public class UxFileUploadMeta implements UxSerializable {

    private final UxFileUploadCardinality cardinality;
    private final UxFileType fileType;
    private final String extension;
    @Nullable
    private final String okCancel;
    private final List<UxField> params;

    /**
     * okCancel may be null. params is a fixed-size list over the varargs array; it is empty, never
     * null, when no params are given.
     */
    public UxFileUploadMeta(UxFileUploadCardinality cardinality, UxFileType fileType, String extension, @Nullable String okCancel, UxField... params) {
        this.cardinality = cardinality;
        this.fileType = fileType;
        this.extension = extension;
        this.okCancel = okCancel;
        this.params = Arrays.asList(params);
    }
}
