package com.elrovio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.New.Year.Merry.Christmas.Santa.Claus.Snowflake.Holiday.Match.Game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comChristmasHolidayMatchGame";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
