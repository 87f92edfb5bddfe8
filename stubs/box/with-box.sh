#!/usr/bin/env bash
# Runs the given command with the music box stand-in answering on port 80: starts it when nothing
# answers there, and stops what it started.
here=$(cd "$(dirname "$0")" && pwd)
answers() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
if ! answers; then
	java "$here/BoxServer.java" "$here" &
	box=$!
	trap 'kill $box 2>/dev/null' EXIT
	for i in $(seq 100); do answers && break; sleep 0.2; done
fi
"$@"
