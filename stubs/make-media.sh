#!/usr/bin/env bash
# Makes the stand-in's media once (kept in git under stubs/media): 4 MPEG-TS segments of 2 s each,
# H.264 with SPS/PPS in band and an IDR first in every segment, AAC-LC in ADTS.
#   cavlc/N.ts  320x180, constrained baseline (CAVLC, no B-frames)
#   cabac/N.ts  640x360, high profile (CABAC, B-frames, 8x8 transform)
#   audio/N.ts  the same sound alone (ses_audio_only)
# Needs Debian's ffmpeg (libx264).
set -euo pipefail
cd "$(dirname "$0")/media"
src=(-f lavfi -i "testsrc2=size=640x360:rate=15:duration=8" -f lavfi -i "sine=frequency=440:beep_factor=4:duration=8:sample_rate=44100")
aud=(-c:a aac -b:a 48k -ac 1 -ar 44100)
seg=(-f segment -segment_time 2 -segment_format mpegts -break_non_keyframes 0)
x264=keyint=30:min-keyint=30:scenecut=0:repeat-headers=1
mkdir -p cavlc cabac audio
ffmpeg -y -v error "${src[@]}" -map 0:v -map 1:a -vf scale=320:180 -c:v libx264 -profile:v baseline -b:v 120k \
  -x264-params $x264 "${aud[@]}" "${seg[@]}" cavlc/%d.ts
ffmpeg -y -v error "${src[@]}" -map 0:v -map 1:a -c:v libx264 -profile:v high -bf 2 -b:v 250k \
  -x264-params $x264:8x8dct=1:cabac=1:b-pyramid=none "${aud[@]}" "${seg[@]}" cabac/%d.ts
ffmpeg -y -v error "${src[@]}" -map 1:a "${aud[@]}" "${seg[@]}" audio/%d.ts
rm -f audio/4.ts
