#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class paths, makes R.java and the
# resources package with aapt, and the certificate and hosts file that point the Dropbox SDK at
# the stand-in in stubs/dropbox.  Arguments: framework-res.apk, the stores' password.
set -euo pipefail
t=target
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd $out && jar xf "$OLDPWD/$jar" && rm -rf META-INF/*.SF META-INF/*.RSA)
    done
  done
done
res=()
for dir in $t/aar/main/*/res; do res+=(-S "$dir"); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  -A src/main/assets -J $t/generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.lorentzos.flingswipe \
  -F $t/resources.ap_
d=$t/dropbox
if [ ! -e $d/truststore.p12 ]; then
  mkdir -p $d
  keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -dname CN=api.dropboxapi.com \
    -ext san=dns:api.dropboxapi.com,dns:content.dropboxapi.com -keystore $d/keystore.p12 -storepass "$2" -storetype PKCS12
  keytool -exportcert -alias standin -keystore $d/keystore.p12 -storepass "$2" -file $d/standin.crt
  keytool -importcert -noprompt -alias standin -file $d/standin.crt -keystore $d/truststore.p12 -storepass "$2" -storetype PKCS12
fi
printf '127.0.0.1 api.dropboxapi.com content.dropboxapi.com localhost %s\n' "$HOSTNAME" > $d/hosts
