/*
 * Shared part of the native half of the com.ibm.comm driver: the table of per-port data. Java
 * holds an index into this table as an int, since a pointer does not fit one.
 */
#ifndef IBMCOMM_H
#define IBMCOMM_H

#include <jni.h>
#include <stddef.h>
#include <pthread.h>
#include <linux/serial.h>

#define MAX_PORTS 64
#define PAR_BUF_SIZE 4096
/* How often a wait looks at the device and at its thread's stop flag, in microseconds. */
#define POLL_US 5000

typedef struct {
	pthread_cond_t cond;		/* first: kept over the port's reuse, as a wait may still hold it */
	int used;
	int index;			/* what Java holds; never the same for two ports */
	int fd;
	int mask;			/* event mask of the notify thread */
	int sh_events;			/* bits handed from the main wait to the second handler */
	int inq;			/* input bytes seen by the last look */
	int tx_pending;			/* bytes written since output-empty was last reported */
	int timeout;			/* receive timeout in ms, -1 when disabled */
	int have_icount;
	struct serial_icounter_struct icount;
	int status;			/* last printer status */
	int stop_reading;
	int par_len;			/* bytes held in par_buf */
	unsigned char par_buf[PAR_BUF_SIZE];
} port_data;

extern pthread_mutex_t table_lock;

int pp_alloc(int fd);
void pp_free(int index);
port_data *pp_get(int index);
port_data *pp_by_fd(int fd);
int write_all(int fd, const unsigned char *buf, int len);
int write_array(JNIEnv *env, int fd, jbyteArray b, int off, int len);
int thread_stopped(JNIEnv *env, jobject thread, const char *field);

#endif
