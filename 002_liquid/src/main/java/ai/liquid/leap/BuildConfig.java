package ai.liquid.leap;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "ai.liquid.leap";
    public static final String BUILD_TYPE = "release";
    public static final String ARTIFACT_VERSION = "0.8.0";
    public static final boolean DEBUG = false;
}
