#!/usr/bin/env bash
# Starts the program: builds it, then runs it under Robolectric (its host) with the stand-ins of stubs/,
# from the Application and the launcher activity, printing each screen that opens (src/test/.../StartApp.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B surefire:test -Dtest=StartApp -DtrimStackTrace=false | grep -v "^\[" || true
