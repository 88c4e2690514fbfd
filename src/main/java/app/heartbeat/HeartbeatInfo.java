/*
 * Reports which heartbeat kinds are due for a string argument: none, per-SDK, global or both, each
 * with a fixed integer code.
 */
package app.heartbeat;

public interface HeartbeatInfo {
    HeartbeatType getHeartbeatType(String str);

    public enum HeartbeatType {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        private HeartbeatType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
