package nxd.policy;

/**
 * Local DNS settings of an operator (table op_dns), read by PolicyAgent.buildArgs when enabled.
 */
public class LicenseInfo {

    public int opId = 0;
    public String localDns = "";
    public String localDomain = "";
    public boolean useLocalDns = false;
}
