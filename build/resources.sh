#!/usr/bin/env bash
# Unpacks each AAR, puts its classes on the class path (target/classes) and links the app's
# resources with all of theirs through Debian's aapt: R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/aapt
res=()
pkgs=()
for a in $T/aars/*.aar; do
	d=$T/aar/$(basename "$a" .aar)
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -qo "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
	fi
	[ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/aapt --extra-packages "$extra" -F $T/resources.ap_
