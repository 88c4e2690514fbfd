/*
 * VERSION is assigned in a static block, so it is not a compile-time constant and callers read it
 * at run time.
 */
package ipc;

public final class StatusCodes {

    public static final int VERSION;

    static {
        VERSION = 2;
    }

}
