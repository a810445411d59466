/*
 * Carries one usage report and renders it as a query string; ReportMan fills the fields and
 * appends the result to its report URLs.
 */
package nxd.report;

class ReportData {

    public String userId;
    public String reportTime;
    public int reportType;
    public String param;
    public String licenseInfo;
    public int requestSum;
    public int requestCount;
    public int blockSum;
    public int blockCount;
    public int domainCount;
    public int userCount;
    public int clientIpCount;
    public int userType;
    public int clientCount;
    public String version;
    public int dnsHistoryCount;
    public String partnerName;
    public String extraInfo;

    final ReportMan owner;

    /**
     * Every string starts as "" and every number as 0, so fields left unset render as "ui=&" or
     * "rs=0&" rather than as null.
     */
    ReportData(ReportMan owner) {
        this.owner = owner;
        userId = "";
        reportTime = "";
        reportType = 0;
        param = "";
        licenseInfo = "";
        requestSum = 0;
        requestCount = 0;
        blockSum = 0;
        blockCount = 0;
        domainCount = 0;
        userCount = 0;
        clientIpCount = 0;
        userType = 0;
        clientCount = 0;
        version = "";
        dnsHistoryCount = 0;
        partnerName = "";
        extraInfo = "";
    }

    /**
     * Emits all 18 fields in a fixed order under short keys, joined by & with no trailing &.
     * licenseInfo goes out as se, partnerName as dhs and extraInfo as ei.
     */
    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ui=").append(userId).append("&");
        builder.append("rt=").append(reportTime).append("&");
        builder.append("ty=").append(reportType).append("&");
        builder.append("pa=").append(param).append("&");
        builder.append("se=").append(licenseInfo).append("&");
        builder.append("rs=").append(requestSum).append("&");
        builder.append("rc=").append(requestCount).append("&");
        builder.append("bs=").append(blockSum).append("&");
        builder.append("bc=").append(blockCount).append("&");
        builder.append("dc=").append(domainCount).append("&");
        builder.append("uc=").append(userCount).append("&");
        builder.append("ic=").append(clientIpCount).append("&");
        builder.append("ut=").append(userType).append("&");
        builder.append("cl=").append(clientCount).append("&");
        builder.append("ve=").append(version).append("&");
        builder.append("dhc=").append(dnsHistoryCount).append("&");
        builder.append("dhs=").append(partnerName).append("&");
        builder.append("ei=").append(extraInfo);
        return builder.toString();
    }
}
