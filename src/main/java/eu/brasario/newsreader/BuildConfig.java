package eu.brasario.newsreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.brasario.newsreader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.46";
  public static final int VERSION_CODE = 46;
}
