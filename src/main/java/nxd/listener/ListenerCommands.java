package nxd.listener;

import java.io.PrintWriter;

import nxd.dictionary.UserDictionary;
import nxd.policy.PolicyAgent;
import nxd.policy.UniqNameUtils;
import nxd.util.CommonUtil;

import org.slf4j.Logger;

/**
 * The local-port commands on user sessions. "/L <ip> <uname>" and "/LO <ip>" are the web login
 * and logout (the same actions ConfigLoader takes for these lines in update_time), "/FU <ip>"
 * names the user an IP belongs to, and "/E <token or ip>" gives that user's agent arguments.
 */
class ListenerCommands
{
    static void login(Logger log, String cmd, PrintWriter pw)
    {
        // Needs exactly an IP and a user name after "/L "; any other count of items gets /ERR.
        String[] items = cmd.replaceFirst("/L ", "").trim().split("\\s+");

        if (items.length == 2)
        {
            // Null when no user matches; the login is then logged and refused.
            UniqNameUtils user = UserDictionary.getInstance().findBySessionIp(items[0], items[1]);

            if (user != null)
            {
                log.info("LocalListener.dealLogin, New login session for {}, {}", items[0], user.name);
                pw.println("/OK");
                return;
            }

            log.error("LocalListener.dealLogin, Couldn't find the user {}, {}", items[1], items[0]);
        }

        pw.println("/ERR");
    }

    static void logout(Logger log, String cmd)
    {
        String ip = cmd.replaceFirst("/LO ", "").trim();
        // Writes no reply; the caller answers.
        String uname = UserDictionary.getInstance().expireSession(ip);

        if (CommonUtil.hasText(uname))
        {
            log.info("LocalListener.dealLogout, User logout, {}, {}", ip, uname);
        }
    }

    static void findUser(String cmd, PrintWriter pw)
    {
        String ip = cmd.replaceFirst("/FU ", "").trim();
        UniqNameUtils user = UserDictionary.getInstance().findByIp(ip);

        // Replies with uniqName rather than name, so that users of different operators stay apart.
        pw.println(user == null ? "/NOTFOUND" : user.uniqName);
    }

    static void export(String cmd, PrintWriter pw)
    {
        String token = cmd.replaceFirst("/E ", "").trim();

        // The argument may be a token or an IP, and the mode is always auto-switch.
        pw.println(PolicyAgent.getInstance().getArgsByToken(token, PolicyAgent.MODE_AUTO_SWITCH));
    }
}
