package biz.velrilix.budgetlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "biz.velrilix.budgetpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 4006;
  public static final String VERSION_NAME = "8.1.5";
  public static final String PROVIDER_AUTHORITY = "biz.velrilix.providers.database.pro";
  public static final String PROVIDER_FILES_AUTHORITY = "biz.velrilix.providers.files.pro";
}
