# Unpacks the AARs that Maven copied to target/dependency (classes into target/classes) and makes
# R classes and target/resources.ap_ from the app's, Capacitor's ($1) and the AARs' resources.
set -e
res= packages=com.getcapacitor.android
for aar in target/dependency/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt 1 knows no <id> element.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
mkdir -p target/r
aapt p -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$1/res" $res -A "$1/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ --extra-packages "$packages"
