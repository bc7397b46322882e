package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.babylon.OlapBabylonService;

/**
 * Supplies the OLAP translation service used to render an error message.
 */
@FunctionalInterface
public interface UxOlapBabylonService {

    /**
     * Always returns the English service, whatever the request.
     */
    UxOlapBabylonService ENGLISH = () -> OlapBabylonService.ENGLISH;

    /**
     * A supplier, so the service is looked up each time a message is rendered.
     */
    OlapBabylonService service();
}
