/*
 * Stand-in for the native serial library "splib" that SerialNative.kt loads with JNA.
 * Written from SerialNative's calls and JVMPlatform's use of them; it does the serial work
 * with POSIX termios on Linux: raw 8N1 at the given baud rate.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    int fd;
} serial_port;

static speed_t to_speed(int baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return B115200;
    }
}

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* A name without a '/' is taken under /dev/, as jSerialComm lists ports by name (ttyUSB0). */
void *serial_open(const char *port, int baud, int timeout) {
    (void) timeout;
    char path[512];
    snprintf(path, sizeof(path), strchr(port, '/') ? "%s" : "/dev/%s", port);
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) return NULL;
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&tio);
    tio.c_cflag &= ~(CSTOPB | PARENB | CSIZE);
    tio.c_cflag |= CS8 | CLOCAL | CREAD;
    cfsetispeed(&tio, to_speed(baud));
    cfsetospeed(&tio, to_speed(baud));
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return NULL;
    }
    tcflush(fd, TCIOFLUSH);
    serial_port *handle = malloc(sizeof(serial_port));
    handle->fd = fd;
    return handle;
}

void serial_close(void *handle) {
    serial_port *p = handle;
    close(p->fd);
    free(p);
}

/* Waits up to timeoutMs for size bytes; returns how many arrived (0 when none did). */
int64_t serial_read(void *handle, unsigned char *buffer, int64_t size, int timeoutMs) {
    int fd = ((serial_port *) handle)->fd;
    int64_t got = 0;
    int64_t deadline = now_ms() + timeoutMs;
    while (got < size) {
        int64_t left = deadline - now_ms();
        if (left <= 0) break;
        struct pollfd pfd = {fd, POLLIN, 0};
        if (poll(&pfd, 1, (int) left) <= 0) break;
        ssize_t n = read(fd, buffer + got, (size_t) (size - got));
        if (n > 0) got += n;
        else if (n == 0 || (errno != EAGAIN && errno != EINTR)) break;
    }
    return got;
}

/* Writes all bytes within timeout ms; returns the count written. */
int64_t serial_write(void *handle, const unsigned char *data, int64_t length, int timeout) {
    int fd = ((serial_port *) handle)->fd;
    int64_t sent = 0;
    int64_t deadline = now_ms() + timeout;
    while (sent < length) {
        ssize_t n = write(fd, data + sent, (size_t) (length - sent));
        if (n > 0) {
            sent += n;
            continue;
        }
        if (n < 0 && errno != EAGAIN && errno != EINTR) break;
        int64_t left = deadline - now_ms();
        if (left <= 0) break;
        struct pollfd pfd = {fd, POLLOUT, 0};
        poll(&pfd, 1, (int) left);
    }
    return sent;
}
