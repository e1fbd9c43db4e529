#!/usr/bin/env bash
# Lo que Gradle haría con los AAR y los recursos, para Maven (lo llama pom.xml en generate-sources):
# saca las clases de cada AAR a target/classes (las de prueba a target/test-classes), junta los
# recursos de la app, de Capacitor y de los AAR en un solo paquete con el aapt de Debian, genera
# las clases R de las bibliotecas y le dice a Robolectric dónde está todo.
# Uso: bash recursos.sh <carpeta de la biblioteca de Capacitor>
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
cap=$1
t=$app/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets" "$t/lstar"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

# Clases de los AAR.
for dir in main test; do
  destino=$t/classes; [ "$dir" = test ] && destino=$t/test-classes
  for aar in "$t/aar/$dir"/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
    done
  done
done

# Recursos: primero los de la app, que mandan sobre los de las bibliotecas.
res=(-S "$app/src/main/res" -S "$cap/src/main/res")
paquetes=com.getcapacitor.android
for x in "$t"/aar/x/*/; do
  [ -f "$x/AndroidManifest.xml" ] || continue
  paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  [ -n "$paquete" ] && paquetes=$paquetes:$paquete
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 no entiende el <id name=…/> de aapt2.
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$x/res")
  fi
done

# android:lStar (API 31) no está en el framework-res de Debian (API 29): un paquete mínimo lo declara
# con su id real.
mkdir -p "$t/lstar/res/values"
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

cp -r "$cap/src/main/assets/." "$app/src/main/assets/." "$t/assets/"
# aapt avisa por cada uso de lStar que su índice pasa el del framework-res: se callan esos avisos.
{ aapt package -f -m --auto-add-overlay \
  -M "$app/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I "$fw" -I "$t/lstar/lstar.apk" \
  -J "$t/generated-sources/r" --extra-packages "$paquetes" \
  -F "$t/recursos.ap_" 2>&1 1>&3 | { grep -v 'is beyond type entryCount\|entry count inconsistent' >&2 || true; }
} 3>&1
# El R de la app es el de src/main/java: los id de public.xml son los suyos.
rm -f "$t/generated-sources/r/ar/galbetro/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.ap_
android_merged_assets=$t/assets
android_custom_package=ar.galbetro.app
EOF
