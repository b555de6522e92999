package in.gartatix.play;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.contentplayerb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final String USER_AGENT = "VENDOR_PLAYER/7.0 (Android)";
  public static final String VIDEXTENSION = "WPI";
  public static final Boolean HIDE_HELP = false;
  public static final Boolean ISPLAYERONLINETYPE = true;
  public static final Boolean IS_MAY2k2k = false;
  public static final Boolean IS_MIGRATED = true;
  public static final Boolean IS_PLAYER_EXO = false;
  public static final String CLIENTVIDEOFOLDER = "CONTENT";
  public static final String HOVENCLIENTID = "YOUR_CLIENT_ID";
  public static final String GARTATIX_LINKS_FILE = "links.html";
  public static final String GARTATIX_FORM = "http://form.vendor.example";
  public static final String CUSTOMERCOMPANY = "Example Customer Institute";
  public static final String CUSTOMER_WEBSITE = "http://www.customer.example/";
  public static final String TOKENVERIFICATIONSERVICE = "tokens.example";
}
