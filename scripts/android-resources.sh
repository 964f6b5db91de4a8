#!/usr/bin/env bash
# generate-sources step, run by exec-maven-plugin (see pom.xml) from the project root, with the
# source files (under src/main/java) that stay out of the build as arguments:
# unpacks the AARs copied to target/aar-files/{main,test}, runs aapt (R.java + target/resources.ap_),
# lists the sources for kotlinc, writes Robolectric's test_config.properties and makes the
# stand-in backend's TLS stores.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-sources/r $T/kotlin-sources
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() extra=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $kind = main ] || continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    # Only libraries whose code refers to their own R$ get an R class (all of them: 84 MB of R.java).
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ -e "$dir/classes.jar" ] &&
       { unzip -p "$dir/classes.jar" || true; } | grep -qaF "${pkg//.//}/R\$"; then
      extra+=("$pkg")
    fi
  done
done

# aapt 1 cannot read some AAPT2-era value syntax: <id name="x"/> and format= (either order) on android: attrs.
find $T/aars -path '*/res/values*' -name '*.xml' -exec perl -0pi -e \
  's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
   s{<attr\b[^>]*name="android:[^>]*>}{$& =~ s/\s+format="[^"]*"//r}ge' {} +

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" -I $FRAMEWORK \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

# kotlin-maven-plugin has no excludes: kotlinc gets this list (an @argfile) of every source but the
# excluded ones, and a comment-only .kt beside it (the plugin skips a sourceDir holding no .kt file).
mkdir -p $T/kotlin-sources
echo "// kotlinc compiles the files listed in list.txt (see pom.xml)" > $T/kotlin-sources/Sources.kt
find src/main/java $(ls -d stubs 2>/dev/null) $T/generated-sources/r -type f \( -name '*.kt' -o -name '*.java' \) |
  grep -vxF -f <(printf 'src/main/java/%s\n' "$@") | sort > $T/kotlin-sources/list.txt

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mirorix.malus.tv
EOF

# TLS for the HTTPS backend stand-in on 127.0.0.1 (surefire and run-app point the JVM at these).
tls=$T/stub-tls
if [ ! -f $tls/server.p12 ] || [ ! -f $tls/trust.p12 ]; then
  rm -rf $tls && mkdir -p $tls
  keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext san=ip:127.0.0.1,dns:localhost \
    -storetype PKCS12 -keystore $tls/server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore $tls/server.p12 -storepass changeit -file $tls/backend.cer
  keytool -importcert -noprompt -alias backend -file $tls/backend.cer \
    -storetype PKCS12 -keystore $tls/trust.p12 -storepass changeit
fi
