/*
 * Native half of the com.ibm.comm serial classes (IBMSerialPort, its streams and its notify
 * thread), on termios and the serial driver's ioctls.
 */
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>

#include "ibmcomm.h"
#include "com_ibm_comm_IBMSerialPort.h"
#include "com_ibm_comm_IBMSerialInputStream.h"
#include "com_ibm_comm_IBMSerialOutputStream.h"
#include "com_ibm_comm_IBMSerialNotifyThread.h"

#define EV_RXCHAR	0x1
#define EV_TXEMPTY	0x4
#define EV_CTS		0x8
#define EV_DSR		0x10
#define EV_RLSD		0x20
#define EV_BREAK	0x40
#define EV_RING		0x100
#define ER_Overrun	0x100000
#define ER_ParityErr	0x200000
#define ER_FrameErr	0x400000

static const struct { int rate; speed_t speed; } speeds[] = {
	{ 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 },
	{ 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 },
	{ 4800, B4800 }, { 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 },
	{ 115200, B115200 }, { 230400, B230400 }, { 460800, B460800 }, { 500000, B500000 },
	{ 576000, B576000 }, { 921600, B921600 }, { 1000000, B1000000 }, { 1152000, B1152000 },
	{ 1500000, B1500000 }, { 2000000, B2000000 }, { 2500000, B2500000 },
	{ 3000000, B3000000 }, { 3500000, B3500000 }, { 4000000, B4000000 }
};
#define SPEEDS ((int)(sizeof(speeds) / sizeof(speeds[0])))

static void set_int(JNIEnv *env, jobject obj, const char *field, int value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);

	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
}

static void set_bool(JNIEnv *env, jobject obj, const char *field, int value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);

	(*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, field, "Z"), value ? JNI_TRUE : JNI_FALSE);
}

/* Puts the port in raw mode and stores its current settings in the Java fields. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1initSerialPort
  (JNIEnv *env, jobject obj, jstring name, jint fd)
{
	struct termios tio;
	speed_t speed;
	int i, parity = 0;

	if (tcgetattr(fd, &tio) != 0)
		return -1;
	cfmakeraw(&tio);
	tio.c_cflag |= CLOCAL | CREAD;
	tio.c_cc[VMIN] = 1;
	tio.c_cc[VTIME] = 0;
	if (tcsetattr(fd, TCSANOW, &tio) != 0)
		return -1;
	tcgetattr(fd, &tio);

	speed = cfgetospeed(&tio);
	for (i = 0; i < SPEEDS; i++)
		if (speeds[i].speed == speed)
			set_int(env, obj, "BaudRate", speeds[i].rate);
	switch (tio.c_cflag & CSIZE) {
	case CS5: set_int(env, obj, "DataBits", 5); break;
	case CS6: set_int(env, obj, "DataBits", 6); break;
	case CS7: set_int(env, obj, "DataBits", 7); break;
	default: set_int(env, obj, "DataBits", 8); break;
	}
	set_int(env, obj, "StopBits", (tio.c_cflag & CSTOPB) ? 2 : 0);
	if (tio.c_cflag & PARENB) {
		if (tio.c_cflag & CMSPAR)
			parity = (tio.c_cflag & PARODD) ? 3 : 4;
		else
			parity = (tio.c_cflag & PARODD) ? 1 : 2;
	}
	set_int(env, obj, "Parity", parity);
	return fd;
}

/* Takes the driver codes of setSerialPortParams; 0 only when the device took all of them. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setPortParams
  (JNIEnv *env, jobject obj, jint fd, jint rate, jint data, jint stop, jint parity)
{
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	static const tcflag_t parities[] = { 0, PARENB | PARODD, PARENB, PARENB | CMSPAR | PARODD, PARENB | CMSPAR };
	const tcflag_t bits = CSIZE | CSTOPB | PARENB | PARODD | CMSPAR;
	struct termios tio, old, check;
	speed_t speed = 0;
	int i;

	for (i = 0; i < SPEEDS; i++)
		if (speeds[i].rate == rate)
			speed = speeds[i].speed;
	if (speed == 0 || data < 5 || data > 8 || stop < 0 || stop > 2 || parity < 0 || parity > 4)
		return -1;
	if (tcgetattr(fd, &old) != 0)
		return -1;
	tio = old;
	tio.c_cflag &= ~bits;
	/* One and a half stop bits are what CSTOPB gives with five data bits. */
	tio.c_cflag |= sizes[data - 5] | (stop != 0 ? CSTOPB : 0) | parities[parity];
	if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0)
		return -1;
	if (tcsetattr(fd, TCSANOW, &tio) == 0 && tcgetattr(fd, &check) == 0
	    && (check.c_cflag & bits) == (tio.c_cflag & bits) && cfgetospeed(&check) == speed)
		return 0;
	/* The device kept part of them at most: it goes back to the old settings. */
	tcsetattr(fd, TCSANOW, &old);
	return -1;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setFlowControlMode
  (JNIEnv *env, jobject obj, jint fd, jint mode)
{
	struct termios tio;

	if ((mode & ~0xF) != 0 || tcgetattr(fd, &tio) != 0)
		return -1;
	tio.c_cflag &= ~CRTSCTS;
	tio.c_iflag &= ~(IXON | IXOFF);
	if (mode & 0x3)
		tio.c_cflag |= CRTSCTS;
	if (mode & 0x4)
		tio.c_iflag |= IXOFF;
	if (mode & 0x8)
		tio.c_iflag |= IXON;
	return tcsetattr(fd, TCSANOW, &tio) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getFlowControlMode
  (JNIEnv *env, jobject obj, jint fd)
{
	struct termios tio;
	int mode = 0;

	if (tcgetattr(fd, &tio) != 0)
		return -1;
	if (tio.c_cflag & CRTSCTS)
		mode |= 0x3;
	if (tio.c_iflag & IXOFF)
		mode |= 0x4;
	if (tio.c_iflag & IXON)
		mode |= 0x8;
	return mode;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1enableReceiveTimeout
  (JNIEnv *env, jobject obj, jint ms, jint fd)
{
	port_data *pp = pp_by_fd(fd);

	if (pp == NULL)
		return -1;
	pp->timeout = ms;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1disableReceiveTimeout
  (JNIEnv *env, jobject obj, jint fd)
{
	port_data *pp = pp_by_fd(fd);

	if (pp == NULL)
		return -1;
	pp->timeout = -1;
	return 0;
}

/* The threshold is kept by the read's minRead; the driver has nothing to set. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1enableThreshold
  (JNIEnv *env, jobject obj, jint fd)
{
	return 0;
}

/* Linux keeps a fixed tty buffer of 4096 bytes each way and has no call to change it. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getInputBufferSize
  (JNIEnv *env, jobject obj, jint fd)
{
	return 4096;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getOutputBufferSize
  (JNIEnv *env, jobject obj, jint fd)
{
	return 4096;
}

/* Reads the modem lines into the fields; a device without them leaves all false. */
JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1setPortValues
  (JNIEnv *env, jobject obj, jint fd)
{
	int lines = 0;

	if (ioctl(fd, TIOCMGET, &lines) != 0)
		lines = 0;
	set_bool(env, obj, "DTR", lines & TIOCM_DTR);
	set_bool(env, obj, "RTS", lines & TIOCM_RTS);
	set_bool(env, obj, "CTS", lines & TIOCM_CTS);
	set_bool(env, obj, "DSR", lines & TIOCM_DSR);
	set_bool(env, obj, "RI", lines & TIOCM_RI);
	set_bool(env, obj, "CD", lines & TIOCM_CD);
}

static int set_line(int fd, int line, jboolean state)
{
	return ioctl(fd, state ? TIOCMBIS : TIOCMBIC, &line) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setRTS
  (JNIEnv *env, jobject obj, jint fd, jboolean state)
{
	return set_line(fd, TIOCM_RTS, state);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setDTR
  (JNIEnv *env, jobject obj, jint fd, jboolean state)
{
	return set_line(fd, TIOCM_DTR, state);
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1sendBreak
  (JNIEnv *env, jobject obj, jint fd, jint ms)
{
	if (ioctl(fd, TIOCSBRK) == 0) {
		usleep(ms * 1000);
		ioctl(fd, TIOCCBRK);
	}
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getPerPortData
  (JNIEnv *env, jobject obj, jint fd, jstring name)
{
	return pp_alloc(fd);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1freePerPortData
  (JNIEnv *env, jobject obj, jint index)
{
	pp_free(index);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1close
  (JNIEnv *env, jobject obj, jint fd, jstring name)
{
	close(fd);
}

/* Waits up to ms (forever when negative) for input; 1 when there is some, 0 if none, -1 on error. */
static int wait_input(int fd, int ms)
{
	struct pollfd p = { fd, POLLIN, 0 };
	int r;

	do
		r = poll(&p, 1, ms);
	while (r < 0 && errno == EINTR);
	if (r < 0 || (r > 0 && (p.revents & (POLLERR | POLLNVAL))))
		return -1;
	return r > 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadByteSerial
  (JNIEnv *env, jobject obj, jint fd, jint index)
{
	port_data *pp = pp_get(index);
	unsigned char c;
	int r = wait_input(fd, pp != NULL ? pp->timeout : -1);

	if (r == 0)
		return -1;
	if (r < 0 || read(fd, &c, 1) != 1)
		return -2;
	return c;
}

/* Returns once minRead bytes (at most len) are in; with minRead 0, once data came or the timeout ran out. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadByteArraySerial
  (JNIEnv *env, jobject obj, jint fd, jbyteArray b, jint off, jint len, jint minRead, jint index)
{
	port_data *pp = pp_get(index);
	int want = minRead < len ? minRead : len;
	int got = 0, r, n;
	unsigned char *buf;

	if (len <= 0)
		return 0;
	if (want < 1)
		want = 1;
	buf = malloc(len);
	if (buf == NULL)
		return -2;
	while (got < want) {
		r = wait_input(fd, minRead == 0 && pp != NULL ? pp->timeout : -1);
		if (r == 0)
			break;
		n = r < 0 ? -1 : read(fd, buf + got, len - got);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0) {
			free(buf);
			return -2;
		}
		got += n;
	}
	(*env)->SetByteArrayRegion(env, b, off, got, (jbyte *)buf);
	free(buf);
	return got;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadSerialAvailable
  (JNIEnv *env, jobject obj, jint fd, jint index)
{
	int n;

	return ioctl(fd, FIONREAD, &n) == 0 ? n : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteByteSerial
  (JNIEnv *env, jobject obj, jint fd, jint b, jint index)
{
	unsigned char c = (unsigned char)b;

	return write_all(fd, &c, 1);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteByteArraySerial
  (JNIEnv *env, jobject obj, jint fd, jbyteArray b, jint off, jint len, jint index)
{
	return write_array(env, fd, b, off, len);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteSerialFlush
  (JNIEnv *env, jobject obj, jint fd)
{
	return tcdrain(fd) == 0 ? 0 : -2;
}

/* Looks at the device once and returns the events since the last look that the mask asks for. */
static int look(port_data *pp)
{
	struct serial_icounter_struct c;
	int ev = 0, n;

	if (ioctl(pp->fd, FIONREAD, &n) == 0) {
		if (n > pp->inq)
			ev |= EV_RXCHAR;
		pp->inq = n;
	}
	if (pp->tx_pending && ioctl(pp->fd, TIOCOUTQ, &n) == 0 && n == 0) {
		pp->tx_pending = 0;
		ev |= EV_TXEMPTY;
	}
	/* Modem-line changes, breaks and line errors, on a device whose driver counts them. */
	if (ioctl(pp->fd, TIOCGICOUNT, &c) == 0) {
		if (pp->have_icount) {
			if (c.cts != pp->icount.cts)
				ev |= EV_CTS;
			if (c.dsr != pp->icount.dsr)
				ev |= EV_DSR;
			if (c.dcd != pp->icount.dcd)
				ev |= EV_RLSD;
			if (c.rng != pp->icount.rng)
				ev |= EV_RING;
			if (c.brk != pp->icount.brk)
				ev |= EV_BREAK;
			if (c.overrun != pp->icount.overrun || c.buf_overrun != pp->icount.buf_overrun)
				ev |= ER_Overrun;
			if (c.parity != pp->icount.parity)
				ev |= ER_ParityErr;
			if (c.frame != pp->icount.frame)
				ev |= ER_FrameErr;
		}
		pp->icount = c;
		pp->have_icount = 1;
	}
	return ev & pp->mask;
}

/* The modem lines as MS_CTS_ON 0x10, MS_DSR_ON 0x20, MS_RING_ON 0x40 and MS_RLSD_ON 0x80. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1getCommStatus
  (JNIEnv *env, jobject obj, jint fd, jint index)
{
	int lines;

	if (ioctl(fd, TIOCMGET, &lines) != 0)
		return 0;
	return ((lines & TIOCM_CTS) ? 0x10 : 0) | ((lines & TIOCM_DSR) ? 0x20 : 0)
		| ((lines & TIOCM_RI) ? 0x40 : 0) | ((lines & TIOCM_CD) ? 0x80 : 0);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1setEventMask
  (JNIEnv *env, jobject obj, jint mask, jint fd, jint index)
{
	port_data *pp = pp_get(index);

	if (pp == NULL)
		return -1;
	pp->mask = mask;
	return mask;
}

/* Main wait: returns the events; every bit but EV_RXCHAR goes on to the second handler. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1waitForCommEvent
  (JNIEnv *env, jobject obj, jint mask, jint fd, jint index)
{
	port_data *pp;
	int ev = 0;

	pthread_mutex_lock(&table_lock);
	if ((pp = pp_get(index)) != NULL)
		pp->mask = mask;
	while ((pp = pp_get(index)) != NULL && !thread_stopped(env, obj, "bThreadStop")) {
		ev = look(pp);
		if (ev & ~EV_RXCHAR) {
			pp->sh_events |= ev & ~EV_RXCHAR;
			pthread_cond_broadcast(&pp->cond);
		}
		if (ev & EV_RXCHAR)
			break;
		ev = 0;
		pthread_mutex_unlock(&table_lock);
		usleep(POLL_US);
		pthread_mutex_lock(&table_lock);
	}
	pthread_mutex_unlock(&table_lock);
	return ev;
}

/* Second handler's wait: takes the bits that the main wait handed on. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1waitForSHEvent
  (JNIEnv *env, jobject obj, jint index)
{
	port_data *pp;
	struct timespec ts;
	int ev = 0;

	pthread_mutex_lock(&table_lock);
	while ((pp = pp_get(index)) != NULL && !thread_stopped(env, obj, "bThreadStop")) {
		if (pp->sh_events != 0) {
			ev = pp->sh_events;
			pp->sh_events = 0;
			break;
		}
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_nsec += 50000000L;
		if (ts.tv_nsec >= 1000000000L) {
			ts.tv_sec++;
			ts.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&pp->cond, &table_lock, &ts);
	}
	pthread_mutex_unlock(&table_lock);
	return ev;
}
