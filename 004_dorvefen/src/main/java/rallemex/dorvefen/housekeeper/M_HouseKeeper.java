package rallemex.dorvefen.housekeeper;

/**
 * Runs cleanup jobs in the background.
 */
public interface M_HouseKeeper {

    /**
     * Returns without waiting for the job to run.
     */
    void cleanup(M_HouseKeeperJob job);

    void shutdownNow();
}
