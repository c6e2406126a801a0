#!/usr/bin/env bash
# Run before Maven (the README's commands do): fetches the AARs the code needs, takes out their
# classes.jar (and the res/ their own R classes need) into build/aars, and makes the resource table
# build/resources.ap_ and the R classes in build/generated/r with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=build
# group:artifact:version of each AAR, and those whose res/ goes into the resource table.
AARS=(
  com.appsflyer:af-android-sdk:6.13.0
  com.android.installreferrer:installreferrer:2.2       # AppsFlyer's
  androidx.test:monitor:1.8.0                          # Robolectric's
  androidx.test.espresso:espresso-idling-resource:3.7.0
  androidx.core:core:1.13.1                            # ContextCompat, FileProvider (album, permissions, download)
  androidx.recyclerview:recyclerview:1.3.2             # the album's grid, with the AARs it needs
  androidx.customview:customview:1.0.0
  androidx.customview:customview-poolingcontainer:1.0.0
  androidx.core:core-ktx:1.13.1                        # poolingcontainer's
  com.google.android.play:review:2.0.2                 # Play Review (evaluate) and its AARs
  com.google.android.play:core-common:2.0.4
  com.google.android.gms:play-services-tasks:18.2.0
  com.google.android.gms:play-services-basement:18.4.0
  com.android.billingclient:billing:7.1.1              # Play Billing, and what it loads
  com.google.android.datatransport:transport-api:3.0.0
  com.google.android.datatransport:transport-runtime:3.1.8
  com.google.android.datatransport:transport-backend-cct:3.1.8
  androidx.room:room-runtime:2.6.1                     # the login's saved accounts (Room), with its AARs
  androidx.sqlite:sqlite:2.4.0
  androidx.sqlite:sqlite-framework:2.4.0
  androidx.arch.core:core-runtime:2.2.0
)
AAR_RES=(core recyclerview customview-poolingcontainer)
R_PACKAGES=com.dh.ulibrary:com.dhu.function.webview:com.dh.usdk.support.ualbum:com.dh.usdk.support.upermission:com.dh.usdk.module.download:com.dh.usdk.ui.login.manager:androidx.core:androidx.recyclerview:androidx.customview.poolingcontainer

mkdir -p "$OUT/aars" "$OUT/generated/r"
for coord in "${AARS[@]}"; do
  IFS=: read -r group artifact version <<< "$coord"
  [ -f "$OUT/aars/$artifact.jar" ] && continue
  tmp=$(mktemp -d)
  mvn -q -B dependency:copy -Dartifact="$group:$artifact:$version:aar" -DoutputDirectory="$tmp"
  unzip -q -o "$tmp/$artifact-$version.aar" -d "$tmp/x"
  if [ -f "$tmp/x/classes.jar" ]; then cp "$tmp/x/classes.jar" "$OUT/aars/$artifact.jar"; else touch "$OUT/aars/$artifact.jar"; fi
  if [ -d "$tmp/x/res" ]; then rm -rf "$OUT/aars/$artifact-res"; cp -r "$tmp/x/res" "$OUT/aars/$artifact-res"; fi
  rm -rf "$tmp"
done

# Debian's framework-res predates android:lStar (API 31), which core's res names: leave it out.
[ -f "$OUT/aars/core-res/values/values.xml" ] && sed -i '/"android:lStar"/d' "$OUT/aars/core-res/values/values.xml"
res_args=(-S src/main/res)
for artifact in "${AAR_RES[@]}"; do res_args+=(-S "$OUT/aars/$artifact-res"); done
rm -rf "$OUT/generated/r"/*
# The manifest merger's part: ${packageName} becomes the package (build/AndroidManifest.xml, Robolectric's too).
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
sed "s/\${packageName}/$package/g" src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/generated/r" -F "$OUT/resources.ap_" \
  --extra-packages "$R_PACKAGES"
