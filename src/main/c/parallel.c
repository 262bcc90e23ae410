/*
 * Native half of the com.ibm.comm parallel classes (IBMParallelPort, its streams and its notify
 * thread), on the lp driver's write and status ioctl.
 */
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/lp.h>
#include <linux/ppdev.h>
#include <linux/parport.h>

#include "ibmcomm.h"
#include "com_ibm_comm_IBMParallelPort.h"
#include "com_ibm_comm_IBMParallelInputStream.h"
#include "com_ibm_comm_IBMParallelOutputStream.h"
#include "com_ibm_comm_IBMParallelNotifyThread.h"

#define EV_TXEMPTY	0x4
#define EV_ERR		0x80
/* Bit 0 of the status register is the port's timeout flag. */
#define LP_PTIMEOUT	0x01

/* The printer status register, or -1 on a device without one. */
static int status(int fd)
{
	int s;

	return ioctl(fd, LPGETSTATUS, &s) == 0 ? s : -1;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPaperOut
  (JNIEnv *env, jobject obj, jint fd)
{
	int s = status(fd);

	return s != -1 && (s & LP_POUTPA);
}

/* Busy and error are active low in the status register. */
JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterBusy
  (JNIEnv *env, jobject obj, jint fd)
{
	int s = status(fd);

	return s != -1 && !(s & LP_PBUSY);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterError
  (JNIEnv *env, jobject obj, jint fd)
{
	int s = status(fd);

	return s != -1 && !(s & LP_PERRORP);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterSelected
  (JNIEnv *env, jobject obj, jint fd)
{
	int s = status(fd);

	return s != -1 && (s & LP_PSELECD);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterTimedOut
  (JNIEnv *env, jobject obj, jint fd)
{
	int s = status(fd);

	return s != -1 && (s & LP_PTIMEOUT);
}

/* The IEEE 1284 mode of a ppdev port as LPT_MODE_*; an lp device prints in SPP. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelPort__1getMode
  (JNIEnv *env, jobject obj, jint fd)
{
	int mode;

	if (ioctl(fd, PPGETMODE, &mode) != 0)
		return 1;
	switch (mode) {
	case IEEE1284_MODE_BYTE: return 2;
	case IEEE1284_MODE_EPP: return 3;
	case IEEE1284_MODE_ECP: return 4;
	case IEEE1284_MODE_NIBBLE: return 5;
	default: return 1;
	}
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelPort__1getPerPortData
  (JNIEnv *env, jobject obj, jint fd, jstring name)
{
	return pp_alloc(fd);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelPort__1freePerPortData
  (JNIEnv *env, jobject obj, jint index)
{
	pp_free(index);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMParallelPort__1close
  (JNIEnv *env, jobject obj, jint fd, jstring name)
{
	close(fd);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteByteParallel
  (JNIEnv *env, jobject obj, jint fd, jint b)
{
	unsigned char c = (unsigned char)b;

	return write_all(fd, &c, 1);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteByteArrayParallel
  (JNIEnv *env, jobject obj, jint fd, jbyteArray b, jint off, jint len)
{
	return write_array(env, fd, b, off, len);
}

/* The lp driver hands each write to the printer before it returns; a terminal line is drained. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteParallelFlush
  (JNIEnv *env, jobject obj, jint fd)
{
	if (tcdrain(fd) == 0 || errno == ENOTTY || errno == EINVAL)
		return 0;
	return -2;
}

/* Fills the per-port buffer from the device until _stopReading, or until the port is freed. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1readPort
  (JNIEnv *env, jobject obj, jint index)
{
	unsigned char buf[PAR_BUF_SIZE];
	port_data *pp;
	int fd, room, n, total = 0;

	for (;;) {
		pthread_mutex_lock(&table_lock);
		pp = pp_get(index);
		if (pp == NULL || pp->stop_reading) {
			pthread_mutex_unlock(&table_lock);
			return total;
		}
		fd = pp->fd;
		room = PAR_BUF_SIZE - pp->par_len;
		pthread_mutex_unlock(&table_lock);

		struct pollfd p = { fd, POLLIN, 0 };
		if (room == 0 || poll(&p, 1, POLL_US / 1000) <= 0 || (p.revents & (POLLERR | POLLNVAL))) {
			usleep(POLL_US);
			continue;
		}
		n = read(fd, buf, room);
		if (n <= 0) {
			usleep(POLL_US);
			continue;
		}
		pthread_mutex_lock(&table_lock);
		if ((pp = pp_get(index)) != NULL) {
			memcpy(pp->par_buf + pp->par_len, buf, n);
			pp->par_len += n;
			pthread_cond_broadcast(&pp->cond);
		}
		pthread_mutex_unlock(&table_lock);
		total += n;
	}
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1stopReading
  (JNIEnv *env, jobject obj, jint index)
{
	port_data *pp;

	pthread_mutex_lock(&table_lock);
	if ((pp = pp_get(index)) != NULL) {
		pp->stop_reading = 1;
		pthread_cond_broadcast(&pp->cond);
	}
	pthread_mutex_unlock(&table_lock);
	return pp != NULL ? 0 : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadParallelAvailable
  (JNIEnv *env, jobject obj, jint index)
{
	port_data *pp;
	int n;

	pthread_mutex_lock(&table_lock);
	pp = pp_get(index);
	n = pp != NULL ? pp->par_len : -2;
	pthread_mutex_unlock(&table_lock);
	return n;
}

/* Takes up to len bytes from the per-port buffer, waiting for the first; -1 once reading stopped. */
static int take(JNIEnv *env, int index, jbyteArray b, int off, int len)
{
	port_data *pp;
	int n = -2;

	pthread_mutex_lock(&table_lock);
	while ((pp = pp_get(index)) != NULL && pp->par_len == 0 && !pp->stop_reading)
		pthread_cond_wait(&pp->cond, &table_lock);
	if (pp != NULL && pp->par_len == 0)
		n = -1;
	else if (pp != NULL) {
		n = len < pp->par_len ? len : pp->par_len;
		(*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)pp->par_buf);
		pp->par_len -= n;
		memmove(pp->par_buf, pp->par_buf + n, pp->par_len);
	}
	pthread_mutex_unlock(&table_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadByteParallel
  (JNIEnv *env, jobject obj, jint fd, jint index)
{
	jbyteArray b = (*env)->NewByteArray(env, 1);
	jbyte c;
	int n = take(env, index, b, 0, 1);

	if (n != 1)
		return n;
	(*env)->GetByteArrayRegion(env, b, 0, 1, &c);
	return (unsigned char)c;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadByteArrayParallel
  (JNIEnv *env, jobject obj, jint fd, jbyteArray b, jint off, jint len, jint index)
{
	if (len <= 0)
		return 0;
	return take(env, index, b, off, len);
}

/* The notify thread's memory: a table entry of its own, holding its mask and the last status. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1getMemory
  (JNIEnv *env, jobject obj)
{
	return pp_alloc(-1);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1freeTheMemory
  (JNIEnv *env, jobject obj, jint index)
{
	pp_free(index);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1setEventMask
  (JNIEnv *env, jobject obj, jint mask, jint fd, jint index)
{
	port_data *mem;

	pthread_mutex_lock(&table_lock);
	if ((mem = pp_get(index)) != NULL)
		mem->mask = mask;
	pthread_mutex_unlock(&table_lock);
	return mem != NULL ? mask : -1;
}

/* Returns EV_TXEMPTY once written bytes have drained and EV_ERR when the printer falls in error. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1waitForCommEvent
  (JNIEnv *env, jobject obj, jint mask, jint fd, jint index)
{
	port_data *mem, *port;
	int ev = 0, s, n;

	pthread_mutex_lock(&table_lock);
	if ((mem = pp_get(index)) != NULL) {
		mem->mask = mask;
		mem->status = status(fd);
	}
	while ((mem = pp_get(index)) != NULL && !thread_stopped(env, obj, "bThreadStop")) {
		port = pp_by_fd(fd);
		if (port != NULL && port->tx_pending && (ioctl(fd, TIOCOUTQ, &n) != 0 || n == 0)) {
			port->tx_pending = 0;
			ev |= EV_TXEMPTY;
		}
		s = status(fd);
		if (s != -1 && mem->status != -1 && !(s & LP_PERRORP) && (mem->status & LP_PERRORP))
			ev |= EV_ERR;
		mem->status = s;
		ev &= mem->mask;
		if (ev != 0)
			break;
		pthread_mutex_unlock(&table_lock);
		usleep(POLL_US);
		pthread_mutex_lock(&table_lock);
	}
	pthread_mutex_unlock(&table_lock);
	return ev;
}
