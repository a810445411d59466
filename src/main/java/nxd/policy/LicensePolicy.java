/*
 * Holds license-policy settings as public fields in one lazily created shared instance; toString
 * lists all four values.
 */
package nxd.policy;

public class LicensePolicy {

    private static LicensePolicy instance = null;

    public boolean useTrialPeriod = false;
    public int onTrialExpiration = 0;
    public int onLicenseViolation = 0;
    public int beforeLicenseExpiration = 0;

    private LicensePolicy() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LicensePolicy getInstance() {
        if (instance == null) {
            instance = new LicensePolicy();
        }
        return instance;
    }

    @Override
    public String toString() {
        return "LicensePolicy{" + "useTrialPeriod=" + useTrialPeriod + ", onTrialExpiration=" + onTrialExpiration + ", onLicenseViolation=" + onLicenseViolation + ", beforeLicenseExpiration=" + beforeLicenseExpiration + '}';
    }
}
