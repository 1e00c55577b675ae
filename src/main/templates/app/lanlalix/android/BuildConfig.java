package app.lanlalix.android;

/** What an Android build would generate; the values come from the pom's properties. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final String GOOGLE_WEB_CLIENT_ID = "${lanlalix.googleWebClientId}";
    public static final String SERVER_URL = "${lanlalix.server}";
}
