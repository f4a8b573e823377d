package br.com.eltavik.indoor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.eltavik.indoor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "0.54.0-online";
}
