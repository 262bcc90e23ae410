/*
 * Native half of com.ibm.comm.IBMCommDriver: port discovery and opening, and the table of per-port
 * data that the serial and parallel parts share.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "ibmcomm.h"
#include "com_ibm_comm_IBMCommDriver.h"

pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static int allocations;
static port_data table[MAX_PORTS] = { [0 ... MAX_PORTS - 1] = { .cond = PTHREAD_COND_INITIALIZER } };

int pp_alloc(int fd)
{
	int i, index = -1;

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_PORTS; i++) {
		if (!table[i].used) {
			memset(&table[i].used, 0, sizeof(port_data) - offsetof(port_data, used));
			table[i].used = 1;
			table[i].fd = fd;
			table[i].timeout = -1;
			/* A stopped thread may still hold the index of a freed port, so it is not reused. */
			allocations = (allocations + 1) % (0x7fffffff / MAX_PORTS);
			index = table[i].index = allocations * MAX_PORTS + i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&table_lock);
	return index;
}

void pp_free(int index)
{
	pthread_mutex_lock(&table_lock);
	port_data *pp = pp_get(index);

	if (pp != NULL) {
		pp->used = 0;
		pthread_cond_broadcast(&pp->cond);
	}
	pthread_mutex_unlock(&table_lock);
}

port_data *pp_get(int index)
{
	port_data *pp = &table[(index - 1 + MAX_PORTS) % MAX_PORTS];

	return (index >= 1 && pp->used && pp->index == index) ? pp : NULL;
}

port_data *pp_by_fd(int fd)
{
	int i;

	for (i = 0; i < MAX_PORTS; i++)
		if (table[i].used && table[i].fd == fd)
			return &table[i];
	return NULL;
}

/* Writes all of buf; the port's output-empty event then waits for it to drain. */
int write_all(int fd, const unsigned char *buf, int len)
{
	port_data *pp;
	int done = 0, n;

	while (done < len) {
		n = write(fd, buf + done, len - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return -2;
		done += n;
	}
	pthread_mutex_lock(&table_lock);
	if ((pp = pp_by_fd(fd)) != NULL)
		pp->tx_pending = 1;
	pthread_mutex_unlock(&table_lock);
	return done;
}

int write_array(JNIEnv *env, int fd, jbyteArray b, int off, int len)
{
	unsigned char *buf = malloc(len > 0 ? len : 1);
	int r;

	if (buf == NULL)
		return -2;
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)buf);
	r = (*env)->ExceptionCheck(env) ? -2 : write_all(fd, buf, len);
	free(buf);
	return r;
}

/* The Java threads are stopped by a flag; a native wait reads it so that it can return. */
int thread_stopped(JNIEnv *env, jobject thread, const char *field)
{
	jclass cls = (*env)->GetObjectClass(env, thread);
	jfieldID id = (*env)->GetFieldID(env, cls, field, "Z");

	return (*env)->GetBooleanField(env, thread, id);
}

static int port_type(const char *name)
{
	if (!strncmp(name, "ttyS", 4) || !strncmp(name, "ttyUSB", 6) || !strncmp(name, "ttyACM", 6))
		return 1;
	if (!strncmp(name, "lp", 2) || !strncmp(name, "parport", 7))
		return 2;
	return 0;
}

static int by_name(const struct dirent **a, const struct dirent **b)
{
	return strverscmp((*a)->d_name, (*b)->d_name);
}

/* Lists the serial and parallel devices of $IBMCOMM_DEVDIR, or of /dev when it is not set. */
JNIEXPORT jobjectArray JNICALL Java_com_ibm_comm_IBMCommDriver__1QueryPorts
  (JNIEnv *env, jobject obj, jbyteArray types)
{
	const char *dir = getenv("IBMCOMM_DEVDIR");
	struct dirent **list;
	jsize max = (*env)->GetArrayLength(env, types);
	jbyte *t = (*env)->GetByteArrayElements(env, types, NULL);
	jobjectArray names;
	int i, n, count = 0;
	char path[4096];

	if (dir == NULL || *dir == '\0')
		dir = "/dev";
	n = scandir(dir, &list, NULL, by_name);
	names = (*env)->NewObjectArray(env, n > 0 ? n : 0, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++) {
		int type = port_type(list[i]->d_name);

		if (type != 0 && count < max - 1) {
			snprintf(path, sizeof(path), "%s/%s", dir, list[i]->d_name);
			(*env)->SetObjectArrayElement(env, names, count, (*env)->NewStringUTF(env, path));
			t[count++] = (jbyte)type;
		}
		free(list[i]);
	}
	if (n >= 0)
		free(list);
	if (max > 0)
		t[count] = 0;
	(*env)->ReleaseByteArrayElements(env, types, t, 0);
	return names;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMCommDriver__1getPortHandle
  (JNIEnv *env, jobject obj, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);

	(*env)->ReleaseStringUTFChars(env, name, path);
	/* Opened without blocking on the carrier, then used with blocking I/O. */
	if (fd != -1)
		fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	return fd;
}
