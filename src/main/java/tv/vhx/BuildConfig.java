package tv.vhx;

public final class BuildConfig
{
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "tv.vhx.noizetv";

  public static final String BUILD_TYPE = "universal";

  public static final String FLAVOR = "branded";

  public static final int VERSION_CODE = 11014;

  public static final String VERSION_NAME = "3.9.3";
}
