#!/bin/sh
# Stand-in for the larger program's application start script: it prints the arguments that it
# received, one a line, and writes them to peb-arguments.txt in its working folder.
: > peb-arguments.txt
for argument in "$@"; do
    printf '%s\n' "$argument"
    printf '%s\n' "$argument" >> peb-arguments.txt
done
