/*
 * Carries one parsed reply from the update server: whether an update exists, the download URL, the
 * expected MD5 hash of the archive and its description text. Values are set once in the
 * constructor and only read afterwards.
 */
package ir.renneno.updater;

class UpdateInfo
{
    private   boolean                   updateAvailable;
    private   String                    file;
    private   String                    md5;
    private   String                    description;

    public UpdateInfo(final boolean updateAvailable,
                      final String file,
                      final String  md5,
                      final String description)
    {
        this.updateAvailable = updateAvailable;
        this.file            = file;
        this.md5             = md5;
        this.description     = description;
    }

    public boolean isUpdateAvailable()
    {
        return updateAvailable;
    }

    public String getFile()
    {
        return file;
    }

    public String getMd5() {
        return md5;
    }

    public String getDescription()
    {
        return description;
    }
}
