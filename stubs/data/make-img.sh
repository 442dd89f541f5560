#!/usr/bin/env bash
# Makes the stand-in's images once (kept in git under stubs/data/img): tiny 96x54 pictures, three
# of them lossy WebP (the app's WebP path), one JPEG and one PNG. Needs Debian's ffmpeg (libwebp).
set -euo pipefail
cd "$(dirname "$0")/img"
webp() { ffmpeg -v error -y -f lavfi -i "$1" -frames:v 1 -c:v libwebp -lossless 0 -q:v 60 "$2"; }
webp testsrc2=s=96x54 morning.webp
webp color=c=0x2a6fdb:s=96x54 studio.webp
webp smptebars=s=96x54 bars.webp
ffmpeg -v error -y -f lavfi -i testsrc=s=96x54 -frames:v 1 -q:v 5 city.jpg
ffmpeg -v error -y -f lavfi -i color=c=0xd94f70:s=96x54 -frames:v 1 talk.png
