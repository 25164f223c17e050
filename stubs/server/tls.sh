#!/bin/sh
# Build step for the server stand-in (stubs/host/java/stubs/host/ServerStandIn.java): writes into
# <build dir>/server the hosts file that sends the app's server names to 127.0.0.1, the TLS key store
# whose certificate names them, a trust store (the JDK's CA certificates plus that certificate) for
# the test JVM, and the certificate that the server serves at the OAID certificate URL (also put in
# the app's assets as sdd_sn, where OaidManager looks first). The name
# untrusted.appsite.example reaches the server too but is not in its certificate (a host to refuse).
# Usage: tls.sh <project dir> <build dir>; SERVER_ADDRESS (default 127.0.0.1) is the loopback address served.
set -e
base=$1; out=$2/server
hosts="api.service.example api.sampleapp.example www.appsite.example ai.appsite.example openfile.appsite.example www.appvendor.example openfile.appvendor.example"
pw=`sed -n 's/^tls.password=//p' "$base/stubs/server/server.properties"`
mkdir -p "$out"
if [ ! -f "$out/tls.p12" ] || [ "$0" -nt "$out/tls.p12" ]; then
  rm -f "$out/tls.p12" "$out/truststore.p12" "$out/oaid.p12"
  san=`echo $hosts | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g'`
  keytool -genkeypair -keystore "$out/tls.p12" -storetype PKCS12 -storepass "$pw" -alias server -keyalg RSA \
    -keysize 2048 -validity 3650 -dname "CN=api.service.example, O=Server stand-in" -ext "SAN=$san" -noprompt
  keytool -exportcert -rfc -keystore "$out/tls.p12" -storepass "$pw" -alias server -file "$out/tls.pem"
  cacerts=`java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p'`/lib/security/cacerts
  if [ -f "$cacerts" ]; then
    keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$out/truststore.p12" \
      -deststoretype PKCS12 -deststorepass "$pw" -noprompt >/dev/null 2>&1 || echo "tls.sh: JDK CA certificates not copied" >&2
  fi
  keytool -importcert -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pw" -alias server-stand-in \
    -file "$out/tls.pem" -noprompt
  keytool -genkeypair -keystore "$out/oaid.p12" -storetype PKCS12 -storepass "$pw" -alias oaid -keyalg RSA \
    -keysize 2048 -validity 3650 -dname "CN=com.solsator.calc, O=Server stand-in" -noprompt
  keytool -exportcert -rfc -keystore "$out/oaid.p12" -storepass "$pw" -alias oaid -file "$out/oaid_cert.pem"
  { echo "127.0.0.1 localhost `hostname`"; echo "::1 localhost ip6-localhost"; echo "${SERVER_ADDRESS:-127.0.0.1} $hosts untrusted.appsite.example"; } > "$out/hosts"
fi
mkdir -p "$2/assets"
cp "$out/oaid_cert.pem" "$2/assets/sdd_sn"
