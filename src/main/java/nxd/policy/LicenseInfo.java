package nxd.policy;

/**
 * Label data for an operator, read by PolicyAgent.buildArgs when enabled.
 */
public class LicenseInfo {

    public int type = 0;
    public String label = "";
    public String extra = "";
    public boolean enabled = false;
}
