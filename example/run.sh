#!/bin/bash
# Compiles the example disc class outside the library's classes and runs the example host on it.
# Usage, after the build: example/run.sh [pkg.Class.action [strings...]]
set -e
cd "$(dirname "$0")/.."
if [ $# -eq 0 ]; then set -- demo.Hello.greet disc world; fi
javac -cp target/classes -d target/example-disc example/disc/demo/Hello.java
java -cp target/classes example/Host.java target/example-disc "$@"
