#!/usr/bin/env bash
# Puts the AAR dependencies' classes on Maven's class paths and makes R and the resources apk with aapt.
# Called by the pom in the initialize phase: prepare.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$(tr ':' '\n' < "$out/aars.txt" | grep . || true)
testaars=$(tr ':' '\n' < "$out/test-aars.txt" | grep . | grep -vxF -f <(echo "$aars") || true)

unpack() { # unpack <aar> <classes dir>
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -rf "$tmp"
}

if [ "$(cat "$out/aars.stamp" 2>/dev/null)" != "$aars$testaars" ]; then
  rm -rf "$out/aar-res"; mkdir -p "$out/classes" "$out/test-classes" "$out/aar-res"
  i=0
  for aar in $aars; do
    unpack "$aar" "$out/classes"
    i=$((i + 1)); d="$out/aar-res/$(printf %03d $i)"; mkdir -p "$d"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    [ -d "$d/res" ] || continue
    # aapt2-only syntax that Debian's aapt v1 rejects
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  done
  for aar in $testaars; do unpack "$aar" "$out/test-classes"; done
  echo "$aars$testaars" > "$out/aars.stamp"
fi

gen="$out/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen" "$out/rtxt"
libres=()
for d in "$out"/aar-res/*/; do [ -d "$d/res" ] && libres+=(-S "$d/res"); done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${libres[@]}" "${assets[@]}" -F "$out/resources.ap_" -J "$gen" \
  --output-text-symbols "$out/rtxt" --extra-packages com.dalvolix.mzplayer

# Each library that reads its own R gets one with its own symbols, at the values the app's R holds.
python3 - "$out" "$gen" <<'PY'
import os, re, sys, glob
out, gen = sys.argv[1:3]
values = {}
for line in open(os.path.join(out, 'rtxt', 'R.txt')):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, val)
for d in sorted(glob.glob(os.path.join(out, 'aar-res', '*'))):
    rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.exists(rtxt) and os.path.exists(man)):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    path = os.path.join(gen, *pkg.split('.'), 'R.java')
    if pkg == 'com.brideto.app' or os.path.exists(path):
        continue
    types = {}
    for line in open(rtxt):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            types.setdefault(parts[1], []).append(parts[2])
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\npublic final class R {\n' % pkg)
        for typ, names in types.items():
            f.write('  public static final class %s {\n' % typ)
            for n in names:
                kind, val = values[(typ, n)]
                f.write('    public static final %s %s = %s;\n' % (kind, n, val))
            f.write('  }\n')
        f.write('}\n')
PY
