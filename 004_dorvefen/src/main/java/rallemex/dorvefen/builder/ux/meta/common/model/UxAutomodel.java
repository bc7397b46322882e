package rallemex.dorvefen.builder.ux.meta.common.model;

/**
 * Marker of the models whose UX form is generated from their fields.
 */
public interface UxAutomodel
{
}
