package rallemex.dorvefen.ux.common.usecase;

/**
 * Name of a use case of a console application; implemented by the enums of each application.
 */
public interface UxUseCaseName {

    /**
     * Implemented by enums, so name() is the constant name, used as the use case id.
     */
    String name();
}
