#!/usr/bin/env bash
# Setup of the stand-in servers (stubs/host/standin) for tests and the start command.
# Usage: standin-setup.sh DIR. Writes DIR/hosts, mapping every host name the app uses to 127.0.0.1
# (for -Djdk.net.hosts.file), and, once, with keytool: DIR/standin.p12, the stand-ins' key and
# self-signed certificate for those names and 127.0.0.1, and DIR/truststore.jks, holding only that
# certificate (for -Djavax.net.ssl.trustStore). Both stores use the password changeit.
set -euo pipefail
dir=${1:?usage: standin-setup.sh DIR}
mkdir -p "$dir"
names="panel.example notices.example branding.example discovery.example photos.example sync.example
  app.vendor.example download.example dns.google localhost"
# The machine's own name too, so InetAddress.getLocalHost() resolves under the hosts file.
for name in $names $(hostname 2>/dev/null || true); do echo "127.0.0.1 $name"; done > "$dir/hosts"
if [ ! -s "$dir/standin.p12" ] || [ ! -s "$dir/truststore.jks" ]; then
  rm -f "$dir/standin.p12" "$dir/truststore.jks"
  san=ip:127.0.0.1
  for name in $names; do san="$san,dns:$name"; done
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/standin.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype JKS \
    -keystore "$dir/truststore.jks" -storepass changeit
fi
