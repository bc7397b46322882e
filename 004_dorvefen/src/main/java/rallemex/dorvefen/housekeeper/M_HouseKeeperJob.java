package rallemex.dorvefen.housekeeper;

/**
 * A cleanup job run in the background by the house keeper (e.g. deleting an old backup).
 */
public interface M_HouseKeeperJob extends Runnable {

    /**
     * Describes the job in an error message.
     */
    String getInfoForError();
}
