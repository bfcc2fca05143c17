#!/bin/sh
# Stand-in for the larger program's database start script: it only reports that it ran.
echo "Database started"
