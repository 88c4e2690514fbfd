package results;

public interface ResultCallback {
    /**
     * Gets null on success, else the exception that stopped the work.
     */
    void onResult(Exception error);
}
