package payment;

/** The library's download flags, shared by every list adapter. */
public class DownloadState {
    public static boolean downloadedChanged = false;
    public static boolean downloadCompleted = false;
    public static boolean downloadRunning = false;
}
