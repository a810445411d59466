#!/bin/bash
# Two-node cluster run. A master and a slave, each a process of the built program with
# its own NX_HOME under $WORK, each in its own network namespace (nxm: master 10.77.0.1; nxs: slave
# 10.77.0.2 and its clients 10.77.0.2, 10.77.0.3; joined by a veth pair), each with the test
# upstream (dnsmasq on its own 127.0.0.2). Default ports on both, as on two machines. Needs root,
# ip, dnsmasq and a build. From the repository root:
#   src/test/cluster/two-nodes.sh [CLASSPATH]      (DEBUG=1 for debug logs, WORK=folder)
# CLASSPATH holds the program, its libraries and the test classes (FreshHome, TwoNodeRun); the
# default is the Maven build's target/dnsfilter.jar:target/test-classes.
# It checks: the slave starts against the master and takes its settings; queries answered by the
# slave are logged in the master's traffic database under the users the master knows for the
# clients (by an IP rule, and by a login session held on the master only); the master records the
# slave in cluster_monitor; the slave detects the master's stop.
set -u
REPO=$(pwd)
CP=${1:-$REPO/target/dnsfilter.jar:$REPO/target/test-classes}
WORK=${WORK:-/tmp/nx-cluster}
M=10.77.0.1
S=10.77.0.2
C=10.77.0.3
FAILS=0

cleanup() {
	[ -n "${SPID:-}" ] && kill "$SPID" 2>/dev/null
	[ -n "${MPID:-}" ] && kill "$MPID" 2>/dev/null
	for ns in nxm nxs; do
		[ -f "$WORK/dnsmasq-$ns.pid" ] && kill "$(cat "$WORK/dnsmasq-$ns.pid")" 2>/dev/null
	done
	sleep 2
	ip netns del nxm 2>/dev/null
	ip netns del nxs 2>/dev/null
}
trap cleanup EXIT

check() { # name, command...
	local name=$1; shift
	if "$@"; then echo "PASS $name"; else echo "FAIL $name"; FAILS=$((FAILS + 1)); fi
}

setcfg() { # file key value
	if grep -q "^$2 *=" "$1"; then sed -i "s|^$2 *=.*|$2 = $3|" "$1"; else echo "$2 = $3" >> "$1"; fi
}

waitlog() { # log folder, pattern, seconds
	for _ in $(seq 1 "$3"); do grep -rqs "$2" "$1" && return 0; sleep 1; done
	return 1
}

run() { # TwoNodeRun command...
	java -cp "$CP" nxd.listener.TwoNodeRun "$@" 2>/dev/null | tail -1
}

answered() { # client: an A query for upstream.test from the client to the slave, up to 5 tries
	for _ in 1 2 3 4 5; do
		[ "$(ip netns exec nxs java -cp "$CP" nxd.listener.TwoNodeRun dig "$1" $S upstream.test 2>/dev/null | tail -1)" = 10.1.1.1 ] && return 0
		sleep 1
	done
	return 1
}

local_cmd() { # namespace address command: one reply line from a node's local port
	ip netns exec "$1" bash -c "exec 3<>/dev/tcp/$2/19001; echo '$3' >&3; read -t 5 r <&3; echo \"\$r\"" | tr -d '\r'
}

logged() { # client user: the master's traffic rows for upstream.test from the client under the user
	local n
	n=$(run query "$WORK/master" traffic "select count(*) from log a, log_domain d, log_clt_ip c, log_user u
		where a.domain_id = d.id and a.clt_ip_id = c.id and a.user_id = u.id
		and d.domain = 'upstream.test' and c.clt_ip = '$1' and u.user like '$2%'")
	echo "${n:-0}"
}

# homes: the master has operator 'acme' with user 'single' (IP rule for client $C) and user
# 'roamer' (no IP rule); the upstream of both nodes is the test one
rm -rf "$WORK" && mkdir -p "$WORK"
run prepare "$WORK/master" \
	"update dns_setup set upstream_dns1 = '127.0.0.2', upstream_dns2 = ''" \
	"insert into operator(id, name) values(2, 'acme')" \
	"insert into user(id, op_id, policy_id, name, token) values(12, 2, 1, 'single', 'TOKSINGL'), (13, 2, 1, 'roamer', 'TOKROAMR')" \
	"insert into user_ip(op_id, user_id, start_ip, end_ip) values(2, 12, '$C', '')"
run prepare "$WORK/slave"
[ -f "$WORK/master/conf/cfg.properties" ] && [ -f "$WORK/slave/conf/cfg.properties" ] || { echo "no homes"; exit 1; }
for h in master slave; do cp -r "$REPO/webapps" "$WORK/$h/"; done
[ -n "${DEBUG:-}" ] && sed -i 's/rootLogger=INFO/rootLogger=DEBUG/' "$WORK"/*/conf/log4j.properties
setcfg "$WORK/master/conf/cfg.properties" listen_ip $M
setcfg "$WORK/master/conf/cfg.properties" cluster_mode 1
setcfg "$WORK/master/conf/cfg.properties" slave_ip $S
setcfg "$WORK/slave/conf/cfg.properties" listen_ip $S
setcfg "$WORK/slave/conf/cfg.properties" cluster_mode 2
setcfg "$WORK/slave/conf/cfg.properties" master_ip $M
# the slave asks the master for the users of client IPs it does not know (UserDictionary.findByIp)
setcfg "$WORK/slave/conf/cfg.properties" tm_off true
setcfg "$WORK/slave/conf/cfg.properties" remote_session_check true

# two namespaces, one link, an upstream in each
ip netns add nxm && ip netns add nxs || exit 1
ip link add nxm0 type veth peer name nxs0
ip link set nxm0 netns nxm
ip link set nxs0 netns nxs
ip netns exec nxm ip addr add $M/24 dev nxm0
ip netns exec nxs ip addr add $S/24 dev nxs0
ip netns exec nxs ip addr add $C/24 dev nxs0
for ns in nxm nxs; do
	ip netns exec $ns ip link set lo up
	ip netns exec $ns ip link set ${ns}0 up
	ip netns exec $ns dnsmasq --conf-file="$REPO/src/test/resources/dnsmasq.conf" --pid-file="$WORK/dnsmasq-$ns.pid"
done

# the master first, then the slave against it
MLOG=$WORK/master/log
SLOG=$WORK/slave/log
(cd "$WORK/master" && exec ip netns exec nxm env NX_HOME="$WORK/master" java -cp "$CP" app.core.Main) > "$WORK/master.out" 2>&1 &
MPID=$!
waitlog "$MLOG" "NodeListener started" 60
sleep 3
(cd "$WORK/slave" && exec ip netns exec nxs env NX_HOME="$WORK/slave" java -cp "$CP" app.core.Main) > "$WORK/slave.out" 2>&1 &
SPID=$!
waitlog "$SLOG" "UdpServer started" 60
sleep 5

check "slave connected to the master's node port" grep -rq "incSlaveConnCnt, ip = $S" "$MLOG"
check "slave runs as a slave" grep -rq "running as a slave node" "$SLOG"
check "slave sees the master up" bash -c "! grep -rq 'Master node down' '$SLOG'"
check "slave answers the client of the master's IP rule" answered $C
answered $C; answered $C
check "web login on the master for client $S" [ "$(local_cmd nxm $M "/L $S roamer")" = /OK ]
check "slave answers the client of the master's login session" answered $S

# the master writes its traffic at the next minute change; then it stops
sleep $((65 - 10#$(date +%S)))
kill "$MPID"; wait "$MPID" 2>/dev/null; MPID=
check "slave detects the master's stop" waitlog "$SLOG" "Master node down" 30

check "queries from $C in the master's traffic database under 'single'" [ "$(logged $C single)" -ge 1 ]
check "queries from $S in the master's traffic database under 'roamer'" [ "$(logged $S roamer)" -ge 1 ]
check "master recorded the slave" [ "$(run query "$WORK/master" config "select count(*) from cluster_monitor where node_ip = '$S'")" = 1 ]

echo "logs: $MLOG $SLOG"
[ $FAILS = 0 ] && echo "ALL PASSED" || echo "$FAILS FAILED"
exit $FAILS
