/*
 * Singleton that turns an encrypted serial into license state (end date, user limit, edition,
 * trial flag and API credentials) and counts distinct usernames and IPs against that limit.
 * Construction and reload run resetState, which first decodes the serial through initFromSerial
 * and loadSerial and then reads the credentials through loadAuthCredentials. The stored text holds
 * up to two whitespace-separated tokens: the encrypted serial, then the encrypted credentials.
 * Edition predicates such as isProfessional combine the decoded fields with the blocked flag and
 * today's date. The static helpers inspect a serial without changing instance state.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.FileUtil;

import nxd.dictionary.JahasDic;
import nxd.dictionary.KomodiaDic;
import nxd.listener.NodeSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static LicenseManager instance = null;
    private Logger logger = null;
    private AppConfig appConfig = null;

    /**
     * Key handed to AesCipher for every decryption in this class, for serials and credentials
     * alike.
     */
    public static final String CIPHER_KEY = "Ccf6FJ585ptmUyQOcN9z/Q==";
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_ADVANCED = 3;
    public static final int LEVEL_ENTERPRISE = 3;
    /**
     * Ceiling applied to maxUser in loadSerial; a limit at or above it counts as unlimited.
     */
    private final int MAX_USER_LIMIT = 100000;

    /**
     * First token of the stored text, still encrypted; empty means no serial, which selects the
     * free-license path.
     */
    private String serialNumber = "";
    /**
     * Decrypted serial in the form endDate-maxUser[-edition[-tag]], where endDate is yyyyMMdd.
     */
    private String fullLicense = "";
    private String endDate = "";
    private int maxUser = 0;
    private String authId = "";
    private String authToken = "";
    private boolean trial = false;
    private int edition = 0;

    // Holds distinct usernames up to the max-user limit
    private Map<String, Object> usernames = null;
    // Holds distinct usernames that exceeded the max-user limit
    private Map<String, Object> overflowUsernames = null;
    // Holds distinct IPs up to the max-user limit
    private Map<String, Object> ipAddresses = null;
    // Holds distinct IPs that exceeded the max-user limit
    private Map<String, Object> overflowIpAddresses = null;

    // Tracks logged-in users
    private Map<String, Boolean> loggedUsers = null;

    private final int FREE_TRIAL_DAYS = 30;
    private final int PAID_TRIAL_DAYS = 3650;
    private final String FREE_SERIAL_TAG = "CLFREE06";
    private final int FREE_MAX_DAYS = 30;
    private final int FREE_MAX_USERS = 1000;
    private final int FREE_MAX_ENDPOINTS = 50;

    private boolean blocked = false;
    private boolean overLimit = false;
    private boolean upgraded = false;
    private long requestCount = 0L;
    private String blockReason = "";

    /**
     * appConfig must be set before resetState, because initFromSerial reads installTime and
     * blacklistType from it; the maps are created here only, since resetState leaves them
     * untouched.
     */
    private LicenseManager() {
        logger = LoggerFactory.getLogger(getClass());
        appConfig = AppConfig.getInstance();

        usernames = new HashMap<String, Object>();
        overflowUsernames = new HashMap<String, Object>();
        ipAddresses = new HashMap<String, Object>();
        overflowIpAddresses = new HashMap<String, Object>();
        loggedUsers = new ConcurrentHashMap<String, Boolean>();

        resetState();
    }

    public static LicenseManager getInstance() {
        if ( instance == null ) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public final void reload() {
        // Saved so that a reload which raises the user limit can clear the upgraded flag.
        int oldMaxUser = maxUser;
        resetState();
        // Editions 5 and 4 each ask their own dictionary singleton to check the license after the
        // state is rebuilt.
        if ( getEdition() == 5 ) {
            JahasDic.getInstance().checkLicense();
        } else if ( getEdition() == 4 ) {
            KomodiaDic.getInstance().checkLicense();
        }
        if ( maxUser > oldMaxUser ) {
            upgraded = false;
            logger.debug( "LrL, License upgrade = {}.", getFullLicense() );
        }
        logger.debug( "LrL, Reloaded serial = {}.", getFullLicense() );
    }

    /**
     * Clears the decoded fields, then re-decodes them. The serial must be decoded before the
     * credentials; if decoding fails, endDate stays empty and maxUser stays 0, so isInvalid
     * reports true.
     */
    public final void resetState() {
        fullLicense = "";
        endDate = "";
        maxUser = 0;
        authId = "";
        authToken = "";
        trial = false;

        initFromSerial();
        loadAuthCredentials();
    }

    private String loadStoredSerial() {
        String str = "";

        if ( FileUtil.exists( AppPaths.licensePath ) ) {
            str = FileUtil.read( AppPaths.licensePath ).trim();
        }
        if ( CommonUtil.isNotEmpty( str ) ) {
            return str;
        }

        // On a slave node with no local file content, the serial comes from node settings and is
        // written to the license file so that later reads find it there.
        if ( appConfig.slaveFlag ) {
            String nodeSerial = NodeSettings.getInstance().getSerial();
            if ( CommonUtil.isNotEmpty( nodeSerial ) ) {
                str = nodeSerial;
                storeSerial( str );
            }
        }

        // Serial is allowed to be empty here
        return CommonUtil.nullToEmpty( str );
    }

    /**
     * Expects at least two dash-separated fields; with fewer, fields[1] throws. Example:
     * "…-500-14" gives maxUser 500 and edition 14, which becomes 4 and sets maxSlaveNum to 16;
     * edition 23 becomes 3 with maxSlaveNum 32.
     */
    public void loadSerial( String serialNumber ) {
        fullLicense = serialNumber;

        String[] fields = fullLicense.split( "-" );
        endDate = fields[0];
        maxUser = CommonUtil.parseInt( fields[1] );
        if ( fields.length > 2 ) {
            edition = CommonUtil.parseInt( fields[2] );
            if ( edition > 10 && edition < 20 ) {
                edition -= 10;
                appConfig.maxSlaveNum = 16;
                logger.info( "LrLF, Large cluster system enabled, maxSlaveNum = {}.", appConfig.maxSlaveNum );
            }
            if ( edition > 20 && edition < 30 ) {
                edition -= 20;
                appConfig.maxSlaveNum = 32;
                logger.info( "LrLF, Huge cluster system enabled, maxSlaveNum = {}.", appConfig.maxSlaveNum );
            }
        }

        // Caps oversized limits so that isUnlimitedUsers holds exactly when the serial asked for
        // the ceiling or more.
        if ( maxUser > MAX_USER_LIMIT ) {
            maxUser = MAX_USER_LIMIT;
        }
    }

    private void initFromSerial() {
        String fullLicense = "";
        // Splitting "" still yields one empty field, so serialNumber becomes empty when nothing is
        // stored.
        String[] fields = loadStoredSerial().split( "\\s+" );
        if ( fields.length >= 1 ) {
            serialNumber = fields[0].trim();
        }

        if ( CommonUtil.isEmpty( serialNumber ) ) {
            // A free license needs a recorded install time and blacklist type 5 or 4; otherwise
            // the fields keep their reset values and the license is invalid.
            if ( CommonUtil.isEmpty( appConfig.installTime ) ) {
                logger.debug( "LrLF, First one missing!" );
                return;
            } else if ( appConfig.blacklistType != 5
                    && appConfig.blacklistType != 4 ) {
                logger.debug( "LrLF, Free license is not possible for your blacklist type!" );
                return;
            }

            int days = FREE_TRIAL_DAYS;
            int maxUsers = FREE_MAX_USERS;
            int edition = 0;
            // Type 4 gets a 50-endpoint limit and edition 4; type 5 starts with 1000 users and
            // edition 0.
            if ( appConfig.blacklistType == 4 ) {
                maxUsers = FREE_MAX_ENDPOINTS;
                edition = 4;
            }

            // Start is the first eight characters of installTime, and the due date is 30 days
            // later; yyyyMMdd strings of equal length compare in date order.
            String dueDate = DateUtil.plusDays( "yyyyMMdd", getFreeStartDate(), days );
            String nowDate = DateUtil.today( "yyyyMMdd" );

            // Once a type-5 install passes its 30-day window, the built serial takes the 3650-day
            // span, edition 5, and FREE_MAX_DAYS as its user count.
            if ( appConfig.blacklistType == 5
                    && nowDate.compareTo( dueDate ) > 0 ) {
                days = PAID_TRIAL_DAYS;
                maxUsers = FREE_MAX_DAYS;
                edition = 5;
            }

            // Trial lasts only while today is on or before the 30-day due date, whatever span the
            // serial gets.
            if ( nowDate.compareTo( dueDate ) <= 0 ) {
                trial = true;
            }

            // Builds the same dash format as a decrypted serial, so loadSerial parses both paths
            // alike.
            fullLicense = String.format( "%s-%s-%s-%s"
                    , DateUtil.plusDays( "yyyyMMdd"
                            , getFreeStartDate()
                            , days )
                    , maxUsers
                    , edition
                    , FREE_SERIAL_TAG );

        } else {
            try {
                AesCipher cipher = new AesCipher( CIPHER_KEY );
                // The decrypted text replaces the built free license; any decryption or parse
                // error is logged and leaves the reset values.
                loadSerial( CommonUtil.nullToEmpty( cipher.decrypt( serialNumber ) ) );
                return;
            } catch ( Exception e ) {
                logger.error( "LrLF, {}", e.toString() );
                return;
            }
        }

        loadSerial( fullLicense );
    }

    /**
     * Fallback source for credentials: node settings on a slave, otherwise the file at
     * zveloLicensePath.
     */
    private String loadRemoteSerial() {
        String remoteLicense = "";
        if ( appConfig.slaveFlag ) {
            remoteLicense = NodeSettings.getInstance().getRemoteSerial();
        } else {
            remoteLicense = FileUtil.read( AppPaths.zveloLicensePath ).trim();
        }
        return CommonUtil.nullToEmpty( remoteLicense );
    }

    /**
     * The second stored token wins over the remote source. Decrypted text must hold an id and a
     * token separated by whitespace; with only one field, authId is set, authToken stays empty,
     * and the resulting exception is logged.
     */
    private void loadAuthCredentials() {
        String str = null;
        String[] fields = loadStoredSerial().split( "\\s+" );
        if ( fields.length >= 2 ) {
            str = fields[1].trim();
        }

        if ( CommonUtil.isEmpty( str ) ) {
            str = loadRemoteSerial();
        }

        if ( CommonUtil.isNotEmpty( str ) ) {
            try {
                AesCipher cipher = new AesCipher( CIPHER_KEY );
                str = cipher.decrypt( str );
                fields = str.split( "\\s+" );
                authId = fields[0];
                authToken = fields[1];
            } catch ( Exception e ) {
                logger.error( "LrZF, {}", e.toString() );
            }
        }
    }

    public boolean isInvalid() {
        // A block, a missing end date or a zero limit each makes the license invalid, and with it
        // every edition check below.
        return blocked || CommonUtil.isEmpty( endDate ) || maxUser == 0;
    }

    public boolean isExpired() {
        String nowDate = DateUtil.today( "yyyyMMdd" );
        // An empty endDate compares below any date, so a missing end date also counts as expired.
        return endDate.compareTo( nowDate ) < 0;
    }

    public boolean isUnlimitedUsers() {
        return maxUser >= MAX_USER_LIMIT;
    }

    /**
     * Shares the instance lock with the register and count methods, so a clear never interleaves
     * with a registration.
     */
    public synchronized void clearCounters() {
        usernames.clear();
        overflowUsernames.clear();
        ipAddresses.clear();
        overflowIpAddresses.clear();
        overLimit = false;
    }

    public void resetGlobal() { clearCounters(); }

    // Returns true if the user is already in the overflow set or exceeds the limit
    public synchronized boolean registerUser( String username ) {
        if ( usernames.containsKey( username ) ) {
            return false;
        }

        if ( overflowUsernames.containsKey( username ) ) {
            return true;
        }

        if ( usernames.size() <= maxUser ) {
            usernames.put( username, null );
            logger.debug( "LiOU, {} added into unameMap, size = {}", username, usernames.size() );
            return false;
        } else {
            overflowUsernames.put( username, null );
            logger.debug( "LiOU, {} added into overflowUnameMap, size = {}", username, overflowUsernames.size() );
            return true;
        }
    }

    // Returns true if the IP is already in the overflow set or exceeds the limit
    public synchronized boolean registerIp( String ip ) {
        // Loopback addresses are never counted and never overflow.
        if ( ip.startsWith( "127." ) ) {
            return false;
        }

        if ( ipAddresses.containsKey( ip ) ) {
            return false;
        }

        if ( overflowIpAddresses.containsKey( ip ) ) {
            return true;
        }

        // Same rule as registerUser: admitted while the admitted count is at most maxUser.
        if ( ipAddresses.size() <= maxUser ) {
            ipAddresses.put( ip, null );
            logger.debug( "LiOI, {} added into ipMap, size = {}", ip, ipAddresses.size() );
            return false;
        } else {
            overflowIpAddresses.put( ip, null );
            logger.debug( "LiOI, {} added into overflowIpMap, size = {}", ip, overflowIpAddresses.size() );
            return true;
        }
    }

    /**
     * Counts admitted and overflow entries together, so the result can exceed maxUser.
     */
    public synchronized int getUserCount() {
        return usernames.size() + overflowUsernames.size();
    }

    public synchronized int getIpCount() {
        return ipAddresses.size() + overflowIpAddresses.size();
    }

    /**
     * Puts a newline before every tenth key and a comma before each key; trimming and the regex
     * then strip the leading newline and comma. Keys a and b give "\n,a,b", then "a,b"; an empty
     * map gives "". Key order follows the HashMap.
     */
    private String joinKeys( Map<String, Object> map ) {
        StringBuilder result = new StringBuilder();
        int keyLine = 0;
        for ( String key : map.keySet() ) {
            if ( keyLine % 10 == 0 ) {
                result.append( "\n" );
            }
            result.append( ',' );
            result.append( key );
            keyLine++;
        }
        return result.toString().trim().replaceFirst( "^,", "" );
    }

    /**
     * Under each count header, admitted entries come first, then overflow entries joined by a
     * comma when any exist.
     */
    public synchronized void logUsageSummary() {
        int uNum = usernames.size() + overflowUsernames.size();
        String usernameStr = joinKeys( usernames );
        String username2Str = joinKeys( overflowUsernames );

        int cNum = ipAddresses.size() + overflowIpAddresses.size();
        String ipListStr = joinKeys( ipAddresses );
        String ipList2Str = joinKeys( overflowIpAddresses );

        StringBuilder resultStr = new StringBuilder();
        resultStr.append( "[Count by username = " ).append( uNum ).append( "]\n" );
        resultStr.append( usernameStr );
        if ( !CommonUtil.isEmpty( username2Str ) ) {
            resultStr.append( ',' );
            resultStr.append( username2Str );
        }

        resultStr.append( "\n\n[Count by IP = " ).append( cNum ).append( "]\n" );
        resultStr.append( ipListStr );
        if ( !CommonUtil.isEmpty( ipList2Str ) ) {
            resultStr.append( ',' );
            resultStr.append( ipList2Str );
        }
    }

    public boolean isProfessional() {
        if ( trial || isInvalid() || isExpired() ) {
            return false;
        } else {
            // Besides a non-trial active license with edition 3, both credential parts must be
            // present.
            return edition == LEVEL_ADVANCED
                    && CommonUtil.isNotEmpty( authId )
                    && CommonUtil.isNotEmpty( authToken );
        }
    }

    public boolean isStandard() {
        // Any trial counts as standard, whatever the edition or dates.
        if ( trial ) {
            return true;
        } else {
            return !isInvalid() && !isExpired() && edition == 4;
        }
    }

    public boolean isActive() {
        return !isInvalid() && !isExpired();
    }

    public boolean isEnterprise() {
        if ( trial || isInvalid() || isExpired() ) {
            return false;
        } else {
            // Edition 6, for a non-trial license that is active.
            return edition == 6;
        }
    }

    public synchronized String describeLicense() {
        return String.format( "License info : endDate = %s, curDate = %s, maxUser = %s, user = %s, ip = %s, requestCount = %s"
                , endDate
                , DateUtil.today( "yyyyMMdd" )
                , maxUser
                , usernames.size() + overflowUsernames.size()
                , ipAddresses.size() + overflowIpAddresses.size()
                , requestCount );
    }

    public synchronized String describeCounters() {
        return String.format( "xUserCnt = %s, xIpCnt = %s, xReqCnt = %s"
                , usernames.size() + overflowUsernames.size()
                , ipAddresses.size() + overflowIpAddresses.size()
                , requestCount );
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFullLicense() {
        return fullLicense;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getMaxUser() {
        return maxUser;
    }

    public String getAuthId() {
        return authId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void markOverLimit() {
        // Set once and cleared only by clearCounters.
        if ( !overLimit ) {
            overLimit = true;
        }
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    /**
     * The first reason is kept; later calls do nothing until unblock runs. While blocked,
     * isInvalid is true.
     */
    public void block( String reason ) {
        if ( !blocked ) {
            blocked = true;
            blockReason = reason;
        }
    }

    public void unblock() {
        if ( blocked ) {
            blocked = false;
            blockReason = "";
        }
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void markUpgraded() {
        if ( !upgraded ) {
            upgraded = true;
        }
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    public void clearLoggedUsers() {
        loggedUsers.clear();
    }

    /**
     * Only clears the logged-user set; no limit is evaluated here.
     */
    public void checkLimits() { clearLoggedUsers(); }

    public void addLoggedUser( String username ) {
        loggedUsers.put( username, true );
    }

    public void removeLoggedUser( String username ) {
        loggedUsers.remove( username );
    }

    public boolean isLoggedIn( String username ) {
        return loggedUsers.containsKey( username );
    }

    public boolean hasLoggedUsers() {
        return loggedUsers.size() > 0;
    }

    public String describeLoggedUsers() {
        StringBuilder sb = new StringBuilder();
        for ( String name : loggedUsers.keySet() ) {
            sb.append( ", " ).append( name );
        }
        return sb.toString().replaceFirst( "^, ", "" );
    }

    public int getEdition() {
        return edition;
    }

    /**
     * Also clears the upgraded flag, so a daily reset re-arms markUpgraded.
     */
    public void resetRequestCount() {
        requestCount = 0L;
        upgraded = false;
    }

    public void resetDaily() { resetRequestCount(); }

    public void setRequestCount( long requestCount ) {
        this.requestCount = requestCount;
    }

    public void addRequests( int requests ) {
        this.requestCount += requests;
    }

    public void incrementRequestCount() {
        this.requestCount++;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public boolean isFree() {
        return trial;
    }

    /**
     * An installTime that is null or shorter than eight characters makes substring throw, so the
     * fixed fallback date is used instead.
     */
    public String getFreeStartDate() {
        try {
            return appConfig.installTime.substring( 0, 8 );
        } catch ( Exception e ) {
            return "19700101";
        }
    }

    /**
     * Any decryption error is swallowed and gives "", which callers treat as an unusable serial.
     */
    public static String decryptSerial( String serialNumber ) {
        String serial = "";
        try {
            AesCipher cipher = new AesCipher( CIPHER_KEY );
            serial = cipher.decrypt( serialNumber );
        } catch ( Exception ignore ) {
        }
        return CommonUtil.nullToEmpty( serial );
    }

    public static boolean isSerialFormatValid( String serialNumber ) {
        String serial = decryptSerial( serialNumber );
        if ( CommonUtil.isEmpty( serial ) ) {
            return false;
        }

        String[] fields = serial.split( "-" );
        if ( fields.length < 2 ) {
            return false;
        } else {
            // Requires an eight-digit date and a numeric user count; edition and tag are not
            // checked.
            return fields[0].matches( "\\d{8}" ) && fields[1].matches( "\\d+" );
        }
    }

    public static int getSerialEdition( String serialNumber ) {
        String serial = decryptSerial( serialNumber );
        if ( CommonUtil.isEmpty( serial ) ) {
            return 0;
        }

        String[] fields = serial.split( "-" );
        if ( fields.length < 3 ) {
            return 0;
        } else {
            // Returns the raw third field, without the 10 or 20 offset that loadSerial removes: 14
            // stays 14.
            return CommonUtil.parseInt( fields[2] );
        }
    }

    public static boolean isSerialExpired( String serialNumber ) {
        String serial = decryptSerial( serialNumber );
        if ( CommonUtil.isEmpty( serial ) ) {
            // A serial that cannot be decrypted, or has fewer than two fields, counts as expired.
            return true;
        }

        String[] fields = serial.split( "-" );
        if ( fields.length < 2 ) {
            return true;
        } else {
            String endDate = fields[0];
            String nowDate = DateUtil.today( "yyyyMMdd" );
            return endDate.compareTo( nowDate ) < 0;
        }
    }

    /**
     * The file content is trimmed and passed as a whole; no stored serial means not expired,
     * unlike isSerialExpired, which treats an empty serial as expired.
     */
    public static boolean isStoredSerialExpired() {
        String serial = "";
        if ( FileUtil.exists( AppPaths.licensePath ) ) {
            serial = FileUtil.read( AppPaths.licensePath ).trim();
        }
        if ( CommonUtil.isEmpty( serial ) ) {
            return false;
        }
        return isSerialExpired( serial );
    }

    /**
     * Replaces the whole license file, including any credentials token stored after the serial.
     */
    public static void storeSerial( String serialNumber ) {
        FileUtil.write( AppPaths.licensePath, serialNumber );
    }
}
