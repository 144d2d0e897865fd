/*
 * Shared string constants: directory names for screenshots and pictures, Play Store web and market
 * URL prefixes, and package names of the store, Play services and several social apps.
 */
package com.norbelor.lib;

public class Constants {
  public static final String SCREENSHOTS_DIR_NAME = "Screenshots";
  public static final String PICTURES_DIR_NAME = "Pictures";
  
  public static final String GOOGLE_PLAY_APP_DETAIL_HTTPS = "https://play.google.com/store/apps/details";
  public static final String GOOGLE_PLAY_APP_DETAIL_HTTP = "http://play.google.com/store/apps/details";
  public static final String GOOGLE_PLAY_APP_DETAIL_HTTPS_WITH_ID = "https://play.google.com/store/apps/details?id=";
  public static final String GOOGLE_PLAY_MARKET_PREFIX = "market://details";
  public static final String GOOGLE_PLAY_MARKET_APP_URL = GOOGLE_PLAY_MARKET_PREFIX + "?id=%1$s";
  /**
   * Unlike the line above, no ?id= is added, so the argument must carry its own query, starting
   * with the question mark.
   */
  public static final String GOOGLE_PLAY_MARKET_APP_URL_NO_QUERY = GOOGLE_PLAY_MARKET_PREFIX + "%1$s";
  public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
  public static final String GOOGLE_SERVICE_PACKAGE_NAME = "com.google.android.gms";
  
  public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
  public static final String GOOGLE_PLUS_PACKAGE_NAME = "com.google.android.apps.plus";
  public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
  public static final String PINTEREST_PACKAGE_NAME = "com.pinterest";
}
