package nxd.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a slave, hands a login made on this node to the master, so that the master holds the same IP
 * session (and finds it for the other nodes). It goes to the master's store, as the slave's web
 * logins do.
 */
public class LoginForwarder
{
    private static LoginForwarder instance = null;

    private Logger log = null;

    private LoginForwarder()
    {
        log = LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Lazy creation under the class lock yields a single instance.
     */
    public static synchronized LoginForwarder getInstance()
    {
        if (instance == null)
        {
            instance = new LoginForwarder();
        }
        return instance;
    }

    public void forward(String ip, String uniqName)
    {
        // insertIp waits for the master's reply; false means the master refused the login or did
        // not answer.
        if (!NodeSettings.getMasterStore().insertIp(ip, uniqName))
        {
            log.error("LoginForwarder.forward, The master node didn't take the login, {}, {}", ip, uniqName);
        }
    }
}
