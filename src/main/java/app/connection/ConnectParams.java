/*
 * Holds connection parameters; both constructors store only the channels argument as channelId,
 * and enabled starts true.
 */
package app.connection;

public class ConnectParams {

    public boolean enabled = true;
    public final int channelId;

    public ConnectParams(String deviceId, int channels)
    {
        this.channelId = channels;
    }

    public ConnectParams(String deviceId, int channels, boolean isActive)
    {
        this.channelId = channels;
    }

}
