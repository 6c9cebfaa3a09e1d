#!/bin/bash
# What Gradle's Android plugin would do before compiling, run by pom.xml (generate-sources):
# unpacks the AARs that Maven copied to target/aars, puts their classes on the classpath, compiles
# the app's resources with theirs through Debian's aapt (R classes, resource apk) and tells
# Robolectric where they are. Then it makes the certificate, truststore and hosts file that point
# the app's backend hosts at the stand-in in stubs/ on this machine.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows API 29: drop newer folders and write two aapt2-era forms its old way
        rm -rf "$d"/res/*-v3[0-9]*
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teldato.soccerbuddy
PROPS

# The backend's hosts resolve to this machine, where the stand-in serves them over HTTPS
hosts="buddyclub.example app-vendor.example soccer-app.example matchstats.example sportsdata.example"
echo "127.0.0.1 localhost $hosts" > $T/hosts
if [ ! -f $T/trust.p12 ]; then
    san=$(printf 'dns:%s,' $hosts)
    keytool -genkeypair -keystore $T/stub.p12 -storetype PKCS12 -storepass buddystub -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=buddyclub.example -ext "SAN=${san%,}" 2>/dev/null
    keytool -exportcert -keystore $T/stub.p12 -storepass buddystub -alias stub -file $T/stub.cer 2>/dev/null
    keytool -importcert -noprompt -keystore $T/trust.p12 -storetype PKCS12 -storepass buddystub \
        -alias stub -file $T/stub.cer 2>/dev/null
fi
