package testutil;

/** Runs code that may call System.exit, refusing the exit so that the test JVM goes on. */
public final class NoExit {
    private NoExit() {}

    @SuppressWarnings("removal")
    public static void run(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkPermission(java.security.Permission perm, Object context) { }
        });
        try {
            code.run();
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
