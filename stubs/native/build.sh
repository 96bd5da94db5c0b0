#!/bin/sh
# Stand-in for the app's native libraries: builds libc++_shared.so (placeholder), libadb-sixo.so and
# libbugjaeger.so from the C sources next to this script with gcc and the JDK's JNI headers.
# The libraries hand the work to Debian's adb and fastboot (see README.md).
#   usage: build.sh OUTPUT_DIR [--with-tool]   (--with-tool also builds the sixo-tool test program)
# JAVA_HOME picks the JDK (default: the one javac belongs to); CC picks the compiler (default gcc).
set -eu
out=${1:?usage: build.sh OUTPUT_DIR [--with-tool]}
here=$(cd "$(dirname "$0")" && pwd)
CC=${CC:-gcc}
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=
  javac_path=$(command -v javac 2>/dev/null || true)
  for j in ${javac_path:+"$(dirname "$(dirname "$(readlink -f "$javac_path")")")"} /usr/lib/jvm/java-17-openjdk-* /usr/lib/jvm/*; do
    if [ -f "$j/include/jni.h" ]; then JAVA_HOME=$j; break; fi
  done
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "build.sh: no jni.h (set JAVA_HOME)" >&2; exit 1; }
mkdir -p "$out"
out=$(cd "$out" && pwd)
CFLAGS="-O2 -g -Wall -Wextra -Wno-unused-parameter -fPIC -fvisibility=hidden -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
cd "$here"
$CC $CFLAGS -shared -o "$out/libc++_shared.so" cxx_shared_placeholder.c
$CC $CFLAGS -shared -o "$out/libadb-sixo.so" adb_sixo_jni.c sixo_server.c sixo_client.c sixo_core.c sixo_jni_util.c
$CC $CFLAGS -shared -o "$out/libbugjaeger.so" bugjaeger_jni.c sixo_fastboot.c sixo_core.c sixo_jni_util.c
if [ "${2:-}" = "--with-tool" ]; then
  $CC -O2 -g -Wall -Wextra -pthread -o "$out/sixo-tool" sixo_tool.c sixo_server.c sixo_client.c sixo_fastboot.c sixo_core.c
fi
