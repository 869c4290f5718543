package talsaLin.talsaLin;

/**
 * 自动生成
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "talsaLin.talsaLin";
    @Deprecated
    public static final String APPLICATION_ID = "talsaLin.talsaLin";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
