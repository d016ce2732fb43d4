/*
 * Holds the compliance library's build version as a constant string.
 */
package jp.co.obraria.android.compliance.version;

public final class ComplianceVersion {
    /**
     * Library's BUILD number.
     */
    public static final String BUILD = "1.4.6";
}
