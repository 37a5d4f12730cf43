/*
 * Holds the settings UpdateService reads: the running version code and application id, which go to
 * the update server and are compared against a downloaded archive, the channel and flavour query
 * values, resource ids for the notification icon and application name, and a debug flag enabling
 * verbose logging. It is a plain mutable bean handed over through UpdateService.setConfig.
 */
package ir.renneno.updater;

public class UpdateConfig
{
    private   boolean               debug = false;
    /**
     * Defaults to 0; a downloaded archive counts as an update only when its versionCode is
     * strictly greater than this.
     */
    private   int                   versionCode = 0;
    private   int                   applicationNameResId = 0;
    private   int                   notificationSmallIconResId = 0;
    private   String                applicationId;
    private   String                flavour;
    private   String                channel;

    public boolean isDebug()
    {
        return debug;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public int getNotificationSmallIconResId()
    {
        return notificationSmallIconResId;
    }

    public void setNotificationSmallIconResId(int notificationSmallIconResId)
    {
        this.notificationSmallIconResId = notificationSmallIconResId;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    public String getFlavour()
    {
        return flavour;
    }

    public void setFlavour(String flavour)
    {
        this.flavour = flavour;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public int getApplicationNameResId()
    {
        return applicationNameResId;
    }

    public void setApplicationNameResId(int applicationNameResId)
    {
        this.applicationNameResId = applicationNameResId;
    }
}
