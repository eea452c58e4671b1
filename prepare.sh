#!/bin/sh
# Run by Maven before compiling: puts the classes of the AndroidX AARs on the class path (in
# target/classes), builds the resources with aapt (the R classes of the AARs' packages and the
# resource apk that Robolectric loads; the app's own R is the hand-written R.java) and makes the
# key store of the subscription server's stand-in (stubs/robolectric/SubscriptionServer.kt).
set -e
cd target
pkgs= res=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt takes an id only as <item type="id">.
        [ ! -f "$dir/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
        res="$res -S $dir/res"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages "${pkgs#:}" \
    -J generated-sources/r -F resources.ap_
rm generated-sources/r/com/lorsario/app/R.java
rm -f stub.p12
keytool -genkeypair -keystore stub.p12 -storepass changeit -alias stub -keyalg RSA -validity 30 \
    -dname CN=subscriptions.example -ext SAN=dns:subscriptions.example
