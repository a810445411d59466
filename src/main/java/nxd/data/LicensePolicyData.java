package nxd.data;

/**
 * The license_policy row: trial use, what happens on licence events and sign-ups, and the limits
 * a new operator gets.
 */
public class LicensePolicyData {
	/**
	 * Decides whether OperatorDao.insert starts a new operator as a trial.
	 */
	public boolean useTrialPeriod = false;
	public int onTrialExpiration = 0;
	public int onLicenseViolation = 0;
	public int beforeLicenseExpiration = 0;
	public int onSignupRequest = 0;
	public int onSignupApproval = 0;
	public int maxUser = 0;
	public int maxUserIp = 0;
	public int maxPolicy = 0;
	public int maxWhitelist = 0;
	public int maxFreeTime = 0;

	/** Every field is a flag or a number, so there is no text to clean. */
	public void sanitize() {
	}
}
