package app.media;

/**
 * The download item
 */
public final class DownloadItem
{
     /**
      * Together with localFilename, this selects one RequiredDownload row.
      */
     public String remoteUrl;
     public String localFilename;
}
