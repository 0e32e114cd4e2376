/*
 * Holds the SDK version string that TQAnalytics.updateDevice reports as sdk_version.
 */
package nornedex.android.sdk;

public class TQVersion {

    public static final String Version = "3.4.2-qa";

}
