#!/usr/bin/env python3
"""Stand-in for a GPS receiver on a serial port, for machines that have none.

Opens a pseudo-terminal, links its device at /dev/tty.Rikaline-SPP (the port test.ComTest opens),
writes each line of its standard input to it as an NMEA sentence ending in CR LF, and removes the
link when its input ends. Needs root to write in /dev.
"""
import os
import pty
import sys
import tty

LINK = '/dev/tty.Rikaline-SPP'

master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(LINK):
    os.remove(LINK)
os.symlink(os.ttyname(slave), LINK)
print('GPS stand-in on ' + LINK, file=sys.stderr, flush=True)
try:
    for line in iter(sys.stdin.readline, ''):
        if line.strip():
            os.write(master, line.strip().encode() + b'\r\n')
finally:
    os.remove(LINK)
