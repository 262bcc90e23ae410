#!/bin/sh
# Stand-in devices for the driver: this machine has no UART, so Debian's socat makes
# pseudo-terminals in their place. A null-modem cable joins DIR/ttyS0 and DIR/ttyS1; a printer
# cable joins DIR/lp0 to its far end DIR.printer, outside DIR, read and written as a plain file.
# Point IBMCOMM_DEVDIR at DIR.
#   sh stubs/devices.sh start DIR    starts socat and waits for the devices
#   sh stubs/devices.sh stop DIR     stops the socat started for DIR
set -e
cmd=$1
dir=${2:?usage: devices.sh start|stop DIR}

case "$cmd" in
start)
	mkdir -p "$dir"
	socat pty,raw,echo=0,link="$dir/ttyS0" pty,raw,echo=0,link="$dir/ttyS1" &
	echo $! > "$dir/socat.pids"
	socat pty,raw,echo=0,link="$dir/lp0" pty,raw,echo=0,link="$dir.printer" &
	echo $! >> "$dir/socat.pids"
	for i in $(seq 50); do
		[ -e "$dir/ttyS0" ] && [ -e "$dir/ttyS1" ] && [ -e "$dir/lp0" ] && [ -e "$dir.printer" ] && exit 0
		sleep 0.1
	done
	echo "devices.sh: socat made no devices in $dir" >&2
	exit 1
	;;
stop)
	[ -f "$dir/socat.pids" ] && kill $(cat "$dir/socat.pids") 2>/dev/null || true
	rm -f "$dir/socat.pids"
	;;
*)
	echo "usage: devices.sh start|stop DIR" >&2
	exit 2
	;;
esac
