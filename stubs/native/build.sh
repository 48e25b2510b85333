#!/bin/sh
# Builds the native stand-ins of this folder into the libraries that System.loadLibrary loads.
# Usage: build.sh OUTPUT_DIR JAVA_HOME
set -e
out=$1
jdk=$2
src=$(dirname "$0")
mkdir -p "$out"
lib() {
    name=$1
    shift
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$@"
}
lib TSChannel "$src/tschannel.c" -lpthread
lib mp4v2 "$src/mp4v2.c" -lavformat -lavcodec -lavutil -lpthread
lib TSVideoDecoder "$src/tsvideodecoder.c" -lavcodec -lswscale -lavutil
lib AUDIO_ENCODER_ANDROID "$src/adpcm.c" -lpthread
lib AUDIO_DECODER_ANDROID "$src/adpcm.c" -lpthread
