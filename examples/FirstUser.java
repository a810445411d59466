// Example: the first operator, user and IP rule, made through the data-access layer (nxd.dao) the
// way the admin pages do inside the program's JVM. It starts the program here (app.core.Main.main,
// with the settings and the licence that it loads), makes the calls and leaves the program running.
// From the base folder, after the build:
//   NX_HOME=$PWD java -cp target/dnsfilter.jar examples/FirstUser.java
// '/A shutdown' on the command port, or a file stop.tmp in the base folder, stops it.
import java.util.Map;

import app.core.Main;
import nxd.dao.DaoUtil;
import nxd.dao.OperatorDao;
import nxd.dao.UserDao;
import nxd.data.OperatorData;
import nxd.data.UserData;
import nxd.data.UserIpData;

public class FirstUser {
	public static void main(String[] args) {
		// The DAO calls below need the settings and databases that Main.main loads, so it runs
		// first.
		Main.main(args);

		OperatorData operator = new OperatorData();
		operator.name = "acme";
		operator.maxUser = 10;
		operator.maxUserIp = 10;
		operator.maxPolicy = 10;
		operator.maxWhitelist = 10;
		operator.maxFreeTime = 10;
		boolean added = new OperatorDao().insert(operator);
		System.out.println("OperatorDao.insert(acme): " + added + (added ? "" : ", refused: an operator acme exists"));

		// opId stays 0 if no operator named acme appears in the map.
		int opId = 0;
		for (Map.Entry<Integer, String> e : DaoUtil.getOpIdNameMap().entrySet()) {
			if (e.getValue().equals("acme")) opId = e.getKey();
		}
		UserDao users = new UserDao(opId);
		UserData user = new UserData();
		user.name = "alice";
		System.out.println("UserDao.insert(alice): " + users.insert(user));

		UserIpData ip = new UserIpData();
		// The id is read back by name because insert reports only success, not the new row's id.
		ip.userId = users.selectOneByName("alice").id;
		ip.startIp = "127.0.0.1";
		System.out.println("UserDao.addIp(127.0.0.1): " + users.addIp(ip));
		System.out.println("alice's token: " + users.selectOneByName("alice").token);
		// The program is still running when main returns here.
		System.out.println("The program keeps running; within 5 s it answers alice's queries from 127.0.0.1.");
	}
}
