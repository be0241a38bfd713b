#!/bin/sh
# Compiles src/main/res with aapt2 and links it, with src/main/assets, into target/colormeter.ap_.
# Every resource keeps the number that the committed com.alrinor.colormeter.R holds:
# a stable-ids file is derived from it (styleable arrays are not ids).
# $1: the framework-res.apk to link against.
set -e
out=target/res
mkdir -p $out
awk '/static final class [a-z]+ *\{/ { type = $5; next }
	type != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0x7f[0-9a-f]+/) {
		split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */)
		print "com.alrinor.colormeterdemo:" type "/" kv[1] " = " kv[2]
	}' src/main/java/com/alrinor/colormeter/R.java > $out/stable-ids.txt
aapt2 compile --dir src/main/res -o $out/compiled.zip
aapt2 link --manifest src/main/AndroidManifest.xml -I "$1" --stable-ids $out/stable-ids.txt \
	-A src/main/assets -o target/colormeter.ap_ $out/compiled.zip
