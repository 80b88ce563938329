#!/usr/bin/env bash
# Local stand-ins for the outside services the app calls, all on loopback (see README):
#   MariaDB   mysql-db.example:22785 (TLS), database defaultdb, schema src/main/sql/bestvpn.sql
#   chrony    time.nist.gov, NTP on 127.0.0.1:123
#   GreenMail smtp.gmail.com:465 (SMTP over SSL), REST API on 127.0.0.1:8025 to read mail back
#   sshd-sftp sftp-ovpn.example:22787, serving stubs/run/sftp (the .ovpn files)
#   HTTP      127.0.0.1:18080, serving stubs/run/http (the servers' availability documents)
#   /system/bin/ping, the device's ping, linked to Debian's
#   stubs/run/hosts, the host names above for the test JVM (-Djdk.net.hosts.file)
# Usage: stubs/services.sh start | stop | run COMMAND...  (run: start, run the command, stop)
set -euo pipefail

STUBS=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$STUBS")
RUN=$STUBS/run
M2=$HOME/.m2/repository
GREENMAIL=$M2/com/icegreen/greenmail-standalone/2.1.13/greenmail-standalone-2.1.13.jar

alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

wait_port() {
    for _ in $(seq 1 150); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 0.2
    done
    echo "services: nothing answers on port $1" >&2
    return 1
}

install() {
    local need=()
    command -v mariadbd >/dev/null || need+=(mariadb-server)
    command -v chronyd >/dev/null || need+=(chrony)
    [ -x /usr/bin/ping ] || need+=(iputils-ping)
    if [ ${#need[@]} -gt 0 ]; then
        apt-get update -q
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
    fi
    [ -f "$GREENMAIL" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -Dtransitive=false
    [ -s "$RUN/sftp.classpath" ] || mvn -B -q -f "$STUBS/sftp/pom.xml" dependency:build-classpath \
        -Dmdep.outputFile="$RUN/sftp.classpath"
}

start_mariadb() {
    local dir=$RUN/mysql
    if [ ! -d "$dir/data" ]; then
        mkdir -p "$dir"
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=mysql-db.example \
            -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
        cat > "$dir/my.cnf" <<EOF
[mysqld]
datadir=$dir/data
socket=$dir/mysqld.sock
pid-file=$RUN/mariadb.pid
port=22785
bind-address=127.0.0.1
skip-name-resolve
ssl-cert=$dir/cert.pem
ssl-key=$dir/key.pem
user=root
log-error=$dir/error.log
EOF
        mariadb-install-db --defaults-file="$dir/my.cnf" > "$dir/install.log" 2>&1
    fi
    alive mariadb || (mariadbd --defaults-file="$dir/my.cnf" > /dev/null 2>&1 &)
    for _ in $(seq 1 150); do
        mariadb-admin --socket="$dir/mysqld.sock" ping > /dev/null 2>&1 && break
        sleep 0.2
    done
    mariadb --socket="$dir/mysqld.sock" <<'EOF'
CREATE DATABASE IF NOT EXISTS defaultdb;
CREATE USER IF NOT EXISTS 'user_ro'@'%' IDENTIFIED BY '<RO_PASSWORD>' REQUIRE SSL;
GRANT SELECT ON defaultdb.* TO 'user_ro'@'%';
CREATE USER IF NOT EXISTS 'user_rw'@'%' IDENTIFIED BY '<RW_PASSWORD>' REQUIRE SSL;
GRANT SELECT, INSERT, UPDATE ON defaultdb.* TO 'user_rw'@'%';
CREATE USER IF NOT EXISTS 'stub_admin'@'%' IDENTIFIED BY 'stub_admin';
GRANT ALL ON defaultdb.* TO 'stub_admin'@'%';
-- lets the tests lock the app's accounts, as a database that refuses them
GRANT CREATE USER ON *.* TO 'stub_admin'@'%';
EOF
    mariadb --socket="$dir/mysqld.sock" defaultdb < "$ROOT/src/main/sql/bestvpn.sql"
}

start_chrony() {
    # a second chronyd on the same port would start silently
    ss -Hlnu 'sport = :123' | grep -q . && return 0
    cat > "$RUN/chrony.conf" <<EOF
local stratum 10
allow 127.0.0.1
bindaddress 127.0.0.1
port 123
cmdport 0
bindcmdaddress /
pidfile $RUN/chrony.pid
EOF
    chronyd -x -u root -F 0 -f "$RUN/chrony.conf"
}

start_greenmail() {
    alive greenmail && return 0
    nohup java -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.setup.smtps \
        -Dgreenmail.users=sender:SMTP_PASSWORD_PLACEHOLDER@company.example -Dgreenmail.users.login=email \
        -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
        -jar "$GREENMAIL" > "$RUN/greenmail.log" 2>&1 &
    echo $! > "$RUN/greenmail.pid"
}

start_sftp() {
    mkdir -p "$RUN/sftp"
    alive sftp && return 0
    nohup java -cp "$(cat "$RUN/sftp.classpath")" "$STUBS/sftp/SftpServer.java" \
        22787 "$RUN/sftp" "$RUN/sftp-hostkey" ovpn_ro '<SFTP_PASSWORD>' > "$RUN/sftp.log" 2>&1 &
    echo $! > "$RUN/sftp.pid"
}

start_http() {
    mkdir -p "$RUN/http"
    alive http && return 0
    nohup python3 -m http.server 18080 --bind 127.0.0.1 --directory "$RUN/http" > "$RUN/http.log" 2>&1 &
    echo $! > "$RUN/http.pid"
}

start() {
    mkdir -p "$RUN"
    install
    mkdir -p /system/bin
    ln -sf /usr/bin/ping /system/bin/ping
    printf '127.0.0.1 localhost %s mysql-db.example time.nist.gov smtp.gmail.com sftp-ovpn.example\n::1 localhost\n' \
        "$(hostname)" > "$RUN/hosts"
    start_chrony
    start_greenmail
    start_sftp
    start_http
    start_mariadb
    wait_port 465
    wait_port 8025
    wait_port 22787
    wait_port 18080
}

stop() {
    for name in greenmail sftp http mariadb chrony; do
        if alive "$name"; then
            local pid
            pid=$(cat "$RUN/$name.pid")
            kill "$pid"
            while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
        fi
        rm -f "$RUN/$name.pid"
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        start
        trap stop EXIT
        "$@"
        ;;
    *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
