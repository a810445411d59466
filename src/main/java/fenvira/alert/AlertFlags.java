package fenvira.alert;

/**
 * Which block reasons an operator wants in its access-violation emails, from the operator columns
 * recv_alert_*. Every flag starts true, as the columns default to 'TRUE'.
 */
class AlertFlags {
	/**
	 * With every flag true, every block reason is reported.
	 */
	public boolean recvAlertAdminBlock = true;
	public boolean recvAlertCategoryBlock = true;
	public boolean recvAlertUnclassified = true;
	public boolean recvAlertBlockTime = true;
	public boolean recvAlertSystemBlock = true;
	public boolean recvAlertOtherReasons = true;
}
