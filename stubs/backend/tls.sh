# Stand-in backend's TLS setting: a self-signed certificate for every host the app names, the
# trust store holding it, and a hosts file mapping those names to this machine (the loopback
# address given, 127.0.0.1 by default).
set -e
ADDRESS=${1:-127.0.0.1}
T=target/backend; mkdir -p $T
HOSTS="api.example api.provider.example api.ring.example api.telecom.example app.example crash-reports.example fcm.googleapis.com logs.example p.example photos.example product.example prov.example provisioning.example server.example share.example shop.example shop.provider.example signup.example status.example topup.example topup.telecom.example uploads.example vendor.example www.voip-provider.example"
# made again when the host list changes
if [ "$(cat $T/names 2>/dev/null)" != "$HOSTS" ]; then
  rm -f $T/server.p12 $T/trust.p12
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' $h; done)ip:127.0.0.1
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext "SAN=$SAN" \
    -keystore $T/server.p12 -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias backend -keystore $T/server.p12 -storepass changeit -file $T/server.crt >/dev/null 2>&1
  keytool -importcert -alias backend -file $T/server.crt -keystore $T/trust.p12 -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  echo "$HOSTS" > $T/names
fi
for h in $HOSTS; do echo "$ADDRESS $h"; done > $T/hosts
