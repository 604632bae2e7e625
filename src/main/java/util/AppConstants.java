package util;

/** Fixed values of the reader app. */
public class AppConstants {
    /** Shown to readers when the organisation names no support address. */
    public static final String SUPPORT_EMAIL = "support@reader.example";
}
