/*
 * Stand-in for the native library TSChannel, which is not to be had: a small client transport
 * over TCP to the platform stand-in (stubs/java/standin/platform). It serves the natives of
 * com.melraro.channel.MC (a client's control channel), MPU (a device's control channel) and DTC
 * (a media stream). Every call only polls: it drains what its socket holds without waiting.
 *
 * Wire format, both ways: u32 length of the rest, u8 kind, u32 a, u32 b, payload (big-endian).
 * Native results: 0 done, 1 would block, 2 buffer too small, 3 end of stream or request overdue,
 * negative failure (-5 refused, -10 unreachable, -11 connection lost, -12 bad handle).
 */
#include <jni.h>
#include "h264.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { K_LOGIN = 1, K_LOGIN_ACK, K_REQUEST, K_RESPONSE, K_NOTIFY, K_ADDRES, K_STREAM, K_STREAM_ACK,
       K_FRAME, K_END, K_COMMAND, K_GPS };
/* what the platform asks of a device (K_COMMAND, in a) */
enum { CMD_START_VIDEO = 1, CMD_START_AUDIO, CMD_START_READ_AUDIO, CMD_KEY_FRAME, CMD_QUALITY, CMD_START_GPS };
enum { RC_OK = 0, RC_WOULDBLOCK = 1, RC_BUFFER = 2, RC_END = 3, RC_REFUSED = -5, RC_UNREACHABLE = -10,
       RC_LOST = -11, RC_INVALID = -12 };
/* connection states; a negative state is the failure that ended it */
enum { S_CONNECTING, S_CONNECTED, S_READY };

#define MAX_HANDLES 1024
#define DEFAULT_TIMEOUT_MS 30000

typedef struct msg {
    struct msg *next;
    int kind;
    unsigned a, b, len;
    unsigned char data[];      /* a received payload, NUL-terminated; or a whole message to send */
} msg;

typedef struct conn {
    int fd, state;
    unsigned char *in;
    size_t inlen, incap;
    msg *rx;                   /* received and not yet taken */
    msg *tx;                   /* waiting for the connection to be made */
    int txcount;
    long long total;           /* bytes received */
    time_t since;              /* when the connection was made */
} conn;

typedef struct pending {
    struct pending *next;
    unsigned id;
    long long sent;
} pending;

typedef struct handle {
    pthread_mutex_t lock;
    int refs, gone;
    conn c;
    /* control channels (MC, MPU) */
    int isPlatform, priority, userIndex;
    char cuid[128], epid[128], addr[256];
    unsigned nextTrans;
    int timeout, maxSend;
    pending *pend;
    /* devices (MPU) */
    jobject self;              /* the MPU, which the platform's commands call back */
    conn talk, team;           /* the talk and team talk streams */
    int talking, teaming, registered;
    int transMode, audioAlg;
    unsigned videoNo, audioNo;
} handle;

static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;
static handle *table[MAX_HANDLES];

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void put32(unsigned char *p, unsigned v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned get32(const unsigned char *p) {
    return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* ---- handles: a number for Java, a lock and a reference count for the threads that poll ---- */

static void free_list(msg *m) {
    while (m) {
        msg *next = m->next;
        free(m);
        m = next;
    }
}

static void conn_close(conn *c) {
    if (c->fd >= 0)
        close(c->fd);
    c->fd = -1;
    free(c->in);
    c->in = NULL;
    c->inlen = c->incap = 0;
    free_list(c->rx);
    free_list(c->tx);
    c->rx = c->tx = NULL;
    c->txcount = 0;
}

static void destroy(handle *h) {
    conn_close(&h->c);
    conn_close(&h->talk);
    conn_close(&h->team);
    while (h->pend) {
        pending *next = h->pend->next;
        free(h->pend);
        h->pend = next;
    }
    pthread_mutex_destroy(&h->lock);
    free(h);
}

static int new_handle(handle **out) {
    handle *h = calloc(1, sizeof *h);
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&h->lock, &attr);
    pthread_mutexattr_destroy(&attr);
    h->c.fd = h->talk.fd = h->team.fd = -1;
    h->nextTrans = 1;
    h->timeout = DEFAULT_TIMEOUT_MS;
    h->maxSend = 1000;
    pthread_mutex_lock(&tableLock);
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (!table[i]) {
            table[i] = h;
            pthread_mutex_unlock(&tableLock);
            *out = h;
            return i;
        }
    }
    pthread_mutex_unlock(&tableLock);
    destroy(h);
    return 0;
}

/* The handle with its lock held, or NULL; give it back with release. */
static handle *acquire(int id) {
    handle *h = NULL;
    pthread_mutex_lock(&tableLock);
    if (id > 0 && id < MAX_HANDLES && table[id]) {
        h = table[id];
        h->refs++;
    }
    pthread_mutex_unlock(&tableLock);
    if (h)
        pthread_mutex_lock(&h->lock);
    return h;
}

static void release(handle *h) {
    pthread_mutex_unlock(&h->lock);
    pthread_mutex_lock(&tableLock);
    int last = --h->refs == 0 && h->gone;
    pthread_mutex_unlock(&tableLock);
    if (last)
        destroy(h);
}

static void drop_handle(int id) {
    handle *h = NULL;
    pthread_mutex_lock(&tableLock);
    if (id > 0 && id < MAX_HANDLES && table[id]) {
        h = table[id];
        table[id] = NULL;
        h->gone = 1;
        if (h->refs)
            h = NULL;          /* the last thread to release it destroys it */
    }
    pthread_mutex_unlock(&tableLock);
    if (h)
        destroy(h);
}

/* ---- connections ---- */

static void conn_fail(conn *c, int code) {
    if (c->fd >= 0)
        close(c->fd);
    c->fd = -1;
    c->state = code;
}

static int conn_open(conn *c, const char *addr, int port) {
    struct addrinfo hints, *res;
    char service[16];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(addr, service, &hints, &res) != 0)
        return RC_UNREACHABLE;
    c->fd = socket(res->ai_family, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(c->fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    fcntl(c->fd, F_SETFL, O_NONBLOCK);
    int r = connect(c->fd, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    if (r != 0 && errno != EINPROGRESS) {
        conn_fail(c, RC_UNREACHABLE);
        return RC_UNREACHABLE;
    }
    c->state = S_CONNECTING;
    return RC_OK;
}

static int send_all(int fd, const unsigned char *p, size_t n) {
    while (n) {
        ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0)
            return -1;
        p += r;
        n -= r;
    }
    return 0;
}

static void flush(conn *c) {
    while (c->tx && c->state >= S_CONNECTED) {
        msg *m = c->tx;
        if (send_all(c->fd, m->data, m->len)) {
            conn_fail(c, RC_LOST);
            return;
        }
        c->tx = m->next;
        c->txcount--;
        free(m);
    }
}

/* Queues a message (payload p1 then p2) and sends what the connection lets through. */
static int conn_send(conn *c, int kind, unsigned a, unsigned b,
                     const void *p1, size_t n1, const void *p2, size_t n2) {
    if (c->state < 0)
        return c->state;
    msg *m = malloc(sizeof *m + 13 + n1 + n2);
    m->next = NULL;
    m->len = 13 + n1 + n2;
    put32(m->data, 9 + n1 + n2);
    m->data[4] = kind;
    put32(m->data + 5, a);
    put32(m->data + 9, b);
    if (n1)
        memcpy(m->data + 13, p1, n1);
    if (n2)
        memcpy(m->data + 13 + n1, p2, n2);
    msg **p = &c->tx;
    while (*p)
        p = &(*p)->next;
    *p = m;
    c->txcount++;
    flush(c);
    return c->state < 0 ? c->state : RC_OK;
}

static void receive(conn *c) {
    while (c->state >= S_CONNECTED) {
        if (c->incap - c->inlen < 65536) {
            c->incap = c->incap * 2 + 65536;
            c->in = realloc(c->in, c->incap);
        }
        ssize_t r = recv(c->fd, c->in + c->inlen, c->incap - c->inlen, MSG_DONTWAIT);
        if (r > 0) {
            c->inlen += r;
            c->total += r;
        }
        else if (r < 0 && errno == EINTR)
            continue;
        else if (r < 0 && (errno == EAGAIN || errno == EWOULDBLOCK))
            break;
        else
            conn_fail(c, RC_LOST);
    }
    size_t off = 0;
    msg **tail = &c->rx;
    while (*tail)
        tail = &(*tail)->next;
    while (c->inlen - off >= 4) {
        unsigned len = get32(c->in + off);
        if (len < 9 || c->inlen - off - 4 < len)
            break;
        msg *m = malloc(sizeof *m + len - 9 + 1);
        m->next = NULL;
        m->kind = c->in[off + 4];
        m->a = get32(c->in + off + 5);
        m->b = get32(c->in + off + 9);
        m->len = len - 9;
        memcpy(m->data, c->in + off + 13, m->len);
        m->data[m->len] = 0;
        *tail = m;
        tail = &m->next;
        off += 4 + len;
    }
    memmove(c->in, c->in + off, c->inlen - off);
    c->inlen -= off;
}

/* Moves the connection on: finishes the connect, sends what waits, takes in what arrived. */
static void conn_step(conn *c) {
    if (c->state == S_CONNECTING) {
        struct pollfd pfd = { c->fd, POLLOUT, 0 };
        if (poll(&pfd, 1, 0) <= 0)
            return;
        int err = 0;
        socklen_t len = sizeof err;
        getsockopt(c->fd, SOL_SOCKET, SO_ERROR, &err, &len);
        if (err) {
            conn_fail(c, RC_UNREACHABLE);
            return;
        }
        fcntl(c->fd, F_SETFL, 0);
        c->state = S_CONNECTED;
        c->since = time(NULL);
    }
    flush(c);
    receive(c);
}

/* The first received message of this kind (and, with match, this a); NULL if none. */
static msg *take(conn *c, int kind, int match, unsigned a) {
    for (msg **p = &c->rx; *p; p = &(*p)->next) {
        if ((*p)->kind == kind && (!match || (*p)->a == a)) {
            msg *m = *p;
            *p = m->next;
            return m;
        }
    }
    return NULL;
}

/* ---- streams: a token, then frames both ways and, from the platform, an end ---- */

static int stream_open(conn *c, const char *addr, int port, const char *token) {
    int r = conn_open(c, addr, port);
    if (r == RC_OK)
        r = conn_send(c, K_STREAM, 0, 0, token, strlen(token), NULL, 0);
    return r;
}

/* Where the next frame or end of stream is queued; NULL at the list's end if none came. */
static msg **next_frame(conn *c) {
    msg **p = &c->rx;
    while (*p && (*p)->kind != K_FRAME && (*p)->kind != K_END)
        p = &(*p)->next;
    return p;
}

/*
 * 0 once the platform took the token, 1 while it is pending, negative when refused, or lost
 * with nothing left to read.
 */
static int stream_status(conn *c) {
    conn_step(c);
    msg *m = take(c, K_STREAM_ACK, 0, 0);
    if (m) {
        if (m->a == 0)
            c->state = S_READY;
        else
            conn_fail(c, RC_REFUSED);
        free(m);
    }
    if (c->state < 0)
        return *next_frame(c) ? RC_OK : c->state;
    return c->state == S_READY ? RC_OK : RC_WOULDBLOCK;
}

/*
 * Takes the next frame into buf when it fits in room bytes; info gets its length, type, key flag
 * and number (also when it does not fit: 2). 3 at the end of the stream, 1 while nothing came.
 */
static int stream_recv(JNIEnv *env, conn *c, jbyteArray buf, int offset, int room, jint info[4]) {
    int r = stream_status(c);
    msg **p = next_frame(c), *m = *p;
    if (!m)
        return r == RC_OK ? RC_WOULDBLOCK : r;
    if (m->kind == K_END)
        return RC_END;
    info[0] = m->len;
    info[1] = m->a & 0xFF;
    info[2] = (m->a >> 8) & 0xFF;
    info[3] = m->b;
    if ((int) m->len > room)
        return RC_BUFFER;
    (*env)->SetByteArrayRegion(env, buf, offset, m->len, (jbyte *) m->data);
    *p = m->next;
    free(m);
    return RC_OK;
}

static int stream_send(JNIEnv *env, conn *c, int type, int no, jbyteArray buf, int offset, int len) {
    int r = stream_status(c);
    if (r != RC_OK)
        return r;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    r = conn_send(c, K_FRAME, type, no, bytes + offset, len, NULL, 0);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    return r;
}

/* ---- control channels: login, requests and responses, notifications ---- */

/* Splits s at the first '\n' in place; returns the rest (or "" at the end). */
static char *next_field(char *s) {
    char *nl = strchr(s, '\n');
    if (!nl)
        return s + strlen(s);
    *nl = 0;
    return nl + 1;
}

static void copy_field(char *dst, size_t size, const char *src) {
    snprintf(dst, size, "%s", src);
}

/* 0 once the platform took the login, 1 while it is pending, negative when refused or lost. */
static int ctl_status(handle *h) {
    conn_step(&h->c);
    msg *m = take(&h->c, K_LOGIN_ACK, 0, 0);
    if (m) {
        if (m->a == 0) {
            char *f = (char *) m->data, *rest;
            rest = next_field(f);
            h->isPlatform = atoi(f);
            f = rest; rest = next_field(f);
            h->priority = atoi(f);
            f = rest; rest = next_field(f);
            h->userIndex = atoi(f);
            f = rest; rest = next_field(f);
            copy_field(h->cuid, sizeof h->cuid, f);
            copy_field(h->epid, sizeof h->epid, rest);
            h->c.state = S_READY;
        } else {
            conn_fail(&h->c, RC_REFUSED);
        }
        free(m);
    }
    if (h->c.state < 0)
        return h->c.state;
    return h->c.state == S_READY ? RC_OK : RC_WOULDBLOCK;
}

/* The strings up to NULL, joined by '\n'. */
static char *join(const char *first, ...) {
    va_list ap;
    size_t n = 0;
    va_start(ap, first);
    for (const char *s = first; s; s = va_arg(ap, const char *))
        n += strlen(s) + 1;
    va_end(ap);
    char *joined = malloc(n), *p = joined;
    va_start(ap, first);
    for (const char *s = first; s; s = va_arg(ap, const char *)) {
        memcpy(p, s, strlen(s));
        p += strlen(s);
        *p++ = '\n';
    }
    va_end(ap);
    p[-1] = 0;
    return joined;
}

static char *utf(JNIEnv *env, jstring s) {
    if (!s)
        return strdup("");
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return copy;
}

static void set_string(JNIEnv *env, jobjectArray out, const char *s) {
    jstring js = (*env)->NewStringUTF(env, s);
    (*env)->SetObjectArrayElement(env, out, 0, js);
    (*env)->DeleteLocalRef(env, js);
}

static void set_int(JNIEnv *env, jintArray out, int v) {
    jint value = v;
    (*env)->SetIntArrayRegion(env, out, 0, 1, &value);
}

static char *hex(JNIEnv *env, jbyteArray bytes) {
    static const char digits[] = "0123456789abcdef";
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    jbyte *b = bytes ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
    char *s = malloc(2 * n + 1);
    for (jsize i = 0; i < n; i++) {
        s[2 * i] = digits[(b[i] >> 4) & 15];
        s[2 * i + 1] = digits[b[i] & 15];
    }
    s[2 * n] = 0;
    if (b)
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return s;
}

/* Opens the connection and queues the login, whose fields are joined by '\n'. */
static int ctl_create(const char *addr, int port, int role, const char *login, int *out) {
    handle *h;
    int id = new_handle(&h);
    if (!id)
        return RC_INVALID;
    copy_field(h->addr, sizeof h->addr, addr);
    int r = conn_open(&h->c, addr, port);
    if (r == RC_OK)
        r = conn_send(&h->c, K_LOGIN, role, 0, login, strlen(login), NULL, 0);
    if (r != RC_OK) {
        drop_handle(id);
        return r;
    }
    *out = id;
    return RC_OK;
}

static int ctl_send(handle *h, int dsttype, const char *dst, const char *body, unsigned *trans) {
    int r = ctl_status(h);
    if (r < 0)
        return r;
    if (h->c.txcount >= h->maxSend)
        return RC_WOULDBLOCK;
    unsigned id = trans ? h->nextTrans++ : 0;
    size_t n = strlen(dst);
    char *head = malloc(n + 1);
    memcpy(head, dst, n);
    head[n] = '\n';
    r = conn_send(&h->c, K_REQUEST, id, dsttype & 0xFF, head, n + 1, body, strlen(body));
    free(head);
    if (r == RC_OK && trans) {
        pending *p = malloc(sizeof *p);
        p->id = id;
        p->sent = now_ms();
        p->next = h->pend;
        h->pend = p;
        *trans = id;
    }
    return r;
}

/* Forgets a request; tells whether it was still awaited. */
static int forget(handle *h, unsigned id) {
    for (pending **p = &h->pend; *p; p = &(*p)->next) {
        if ((*p)->id == id) {
            pending *gone = *p;
            *p = gone->next;
            free(gone);
            return 1;
        }
    }
    return 0;
}

static int ctl_recv_response(handle *h, unsigned id, char **body) {
    int r = ctl_status(h);
    msg *m = take(&h->c, K_RESPONSE, 1, id);
    if (m) {
        forget(h, id);
        *body = strdup((char *) m->data);
        free(m);
        return RC_OK;
    }
    if (r < 0)
        return r;
    for (pending *p = h->pend; p; p = p->next) {
        if (p->id == id && h->timeout > 0 && now_ms() - p->sent > h->timeout) {
            forget(h, id);
            return RC_END;
        }
    }
    return RC_WOULDBLOCK;
}

/* The next notification and its number; 1 while none came, negative once the channel is gone. */
static int ctl_recv_notify(handle *h, char **body, unsigned *id) {
    int r = ctl_status(h);
    msg *m = take(&h->c, K_NOTIFY, 0, 0);
    if (!m)
        return r < 0 ? r : RC_WOULDBLOCK;
    *body = strdup((char *) m->data);
    *id = m->a;
    free(m);
    return RC_OK;
}

/* ---- com.melraro.channel.MC ---- */

#define MC_FN(name) Java_com_melraro_channel_MC_##name

JNIEXPORT jint JNICALL MC_FN(llCreate)(JNIEnv *env, jclass cls, jstring addr, jint port, jstring usr,
        jbyteArray pwdHash, jstring epid, jstring epidPwdHash, jstring clientType, jstring key,
        jint level, jint fixDstAddr, jstring userCfg, jintArray out) {
    char *a = utf(env, addr), *u = utf(env, usr), *pw = hex(env, pwdHash), *e = utf(env, epid),
         *t = utf(env, clientType);
    char *login = join(u, pw, e, t, NULL);
    int id = 0, r = ctl_create(a, port, 0, login, &id);
    if (r == RC_OK)
        set_int(env, out, id);
    free(a); free(u); free(pw); free(e); free(t); free(login);
    return r;
}

JNIEXPORT void JNICALL MC_FN(Delete)(JNIEnv *env, jclass cls, jint hmc) {
    drop_handle(hmc);
}

/* 0 when the platform's address resolves, -10 when it does not. */
JNIEXPORT jint JNICALL MC_FN(GetDNSStatus)(JNIEnv *env, jclass cls, jint hmc) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    struct addrinfo hints, *res;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    int r = getaddrinfo(h->addr, NULL, &hints, &res) == 0 ? RC_OK : RC_UNREACHABLE;
    if (r == RC_OK)
        freeaddrinfo(res);
    release(h);
    return r;
}

/* Sets one of a handle's int settings, the field at that offset. */
static void set_setting(jint id, size_t field, int value) {
    handle *h = acquire(id);
    if (h) {
        *(int *) ((char *) h + field) = value;
        release(h);
    }
}

JNIEXPORT void JNICALL MC_FN(llSetRequestTimeOut)(JNIEnv *env, jclass cls, jint hmc, jint timeout) {
    set_setting(hmc, offsetof(handle, timeout), timeout);
}

/* Requests beyond this many, waiting for the connection, would block. */
JNIEXPORT void JNICALL MC_FN(llSetMaxSendListLen)(JNIEnv *env, jclass cls, jint hmc, jint len) {
    set_setting(hmc, offsetof(handle, maxSend), len);
}

JNIEXPORT jint JNICALL MC_FN(llRun)(JNIEnv *env, jclass cls, jint hmc) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    int r = ctl_status(h);
    release(h);
    return r;
}

JNIEXPORT jint JNICALL MC_FN(llGetConnectStatus)(JNIEnv *env, jclass cls, jint hmc) {
    return MC_FN(llRun)(env, cls, hmc);
}

/* Fills in one value the login answer gave; -1 before the login is taken. */
static int login_value(JNIEnv *env, int hmc, int which, jarray out) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    int r = h->c.state == S_READY ? RC_OK : -1;
    if (r == RC_OK) {
        jboolean flag = h->isPlatform != 0;
        switch (which) {
            case 0: (*env)->SetBooleanArrayRegion(env, out, 0, 1, &flag); break;
            case 1: set_int(env, out, h->priority); break;
            /* the index travels in network byte order; MC reads it back as little-endian */
            case 2: set_int(env, out, (int) htonl(h->userIndex)); break;
            case 3: set_string(env, out, h->cuid); break;
            default: set_string(env, out, h->epid); break;
        }
    }
    release(h);
    return r;
}

JNIEXPORT jint JNICALL MC_FN(llGetIsPlatform)(JNIEnv *env, jclass cls, jint hmc, jbooleanArray v) {
    return login_value(env, hmc, 0, v);
}

JNIEXPORT jint JNICALL MC_FN(llGetPriority)(JNIEnv *env, jclass cls, jint hmc, jintArray v) {
    return login_value(env, hmc, 1, v);
}

JNIEXPORT jint JNICALL MC_FN(llGetUserIndex)(JNIEnv *env, jclass cls, jint hmc, jintArray v) {
    return login_value(env, hmc, 2, v);
}

JNIEXPORT jint JNICALL MC_FN(llGetCUID)(JNIEnv *env, jclass cls, jint hmc, jobjectArray v) {
    return login_value(env, hmc, 3, v);
}

JNIEXPORT jint JNICALL MC_FN(llGetEPID)(JNIEnv *env, jclass cls, jint hmc, jobjectArray v) {
    return login_value(env, hmc, 4, v);
}

static int request(JNIEnv *env, jint hmc, jbyte dsttype, jstring dstId, jstring body, jintArray tran) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    char *dst = utf(env, dstId), *b = utf(env, body);
    unsigned id = 0;
    int r = ctl_send(h, dsttype, dst, b, tran ? &id : NULL);
    release(h);
    if (r == RC_OK && tran)
        set_int(env, tran, id);
    free(dst);
    free(b);
    return r;
}

JNIEXPORT jint JNICALL MC_FN(llSendRequest)(JNIEnv *env, jclass cls, jint hmc, jbyte dsttype,
        jstring dstId, jstring msgReq, jintArray tran) {
    return request(env, hmc, dsttype, dstId, msgReq, tran);
}

JNIEXPORT jint JNICALL MC_FN(llSendRequestNoResponse)(JNIEnv *env, jclass cls, jint hmc,
        jbyte dsttype, jstring dstId, jstring msg) {
    return request(env, hmc, dsttype, dstId, msg, NULL);
}

JNIEXPORT void JNICALL MC_FN(llCancelResponse)(JNIEnv *env, jclass cls, jint hmc, jint tran) {
    handle *h = acquire(hmc);
    if (h) {
        forget(h, tran);
        free(take(&h->c, K_RESPONSE, 1, tran));
        release(h);
    }
}

JNIEXPORT jint JNICALL MC_FN(llRecvResponse)(JNIEnv *env, jclass cls, jint hmc, jint tran,
        jobjectArray out) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    char *body = NULL;
    int r = ctl_recv_response(h, tran, &body);
    release(h);
    if (body) {
        set_string(env, out, body);
        free(body);
    }
    return r;
}

JNIEXPORT jint JNICALL MC_FN(llRecvResponseNoTransID)(JNIEnv *env, jclass cls, jint hmc,
        jintArray tran, jobjectArray out) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    int r = ctl_status(h);
    msg *m = take(&h->c, K_RESPONSE, 0, 0);
    if (m)
        forget(h, m->a);
    release(h);
    if (!m)
        return r < 0 ? r : RC_WOULDBLOCK;
    set_int(env, tran, m->a);
    set_string(env, out, (char *) m->data);
    free(m);
    return RC_OK;
}

static int notify(JNIEnv *env, jint hmc, jintArray tran, jobjectArray out) {
    handle *h = acquire(hmc);
    if (!h)
        return RC_INVALID;
    char *body = NULL;
    unsigned id = 0;
    int r = ctl_recv_notify(h, &body, &id);
    release(h);
    if (body) {
        set_string(env, out, body);
        free(body);
        if (tran)
            set_int(env, tran, id);
    }
    return r;
}

JNIEXPORT jint JNICALL MC_FN(llRecvNotify)(JNIEnv *env, jclass cls, jint hmc, jobjectArray out) {
    return notify(env, hmc, NULL, out);
}

JNIEXPORT jint JNICALL MC_FN(llRecvNotifyEx)(JNIEnv *env, jclass cls, jint hmc, jintArray tran,
        jobjectArray out) {
    return notify(env, hmc, tran, out);
}

/* ---- com.melraro.channel.DTC ---- */

#define DTC_FN(name) Java_com_melraro_channel_DTC_##name

static int started;

JNIEXPORT jint JNICALL DTC_FN(nativeStartUp)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&tableLock);
    started++;
    pthread_mutex_unlock(&tableLock);
    return RC_OK;
}

JNIEXPORT void JNICALL DTC_FN(nativeCleanUp)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&tableLock);
    if (started > 0)
        started--;
    pthread_mutex_unlock(&tableLock);
}

JNIEXPORT jint JNICALL DTC_FN(create)(JNIEnv *env, jclass cls, jstring addr, jint port,
        jstring usrname, jstring passwd, jstring usage, jstring usrData, jintArray out) {
    handle *h;
    int id = new_handle(&h);
    if (!id)
        return RC_INVALID;
    char *a = utf(env, addr), *token = utf(env, usrname);
    int r = stream_open(&h->c, a, port, token);
    free(a);
    free(token);
    if (r != RC_OK)
        drop_handle(id);
    else
        set_int(env, out, id);
    return r;
}

JNIEXPORT jint JNICALL DTC_FN(getConnectStatus)(JNIEnv *env, jclass cls, jint hdtc) {
    handle *h = acquire(hdtc);
    if (!h)
        return RC_INVALID;
    int r = stream_status(&h->c);
    release(h);
    return r;
}

static void set_socket_option(jint hdtc, int level, int option, int value) {
    handle *h = acquire(hdtc);
    if (h) {
        if (h->c.fd >= 0)
            setsockopt(h->c.fd, level, option, &value, sizeof value);
        release(h);
    }
}

JNIEXPORT void JNICALL DTC_FN(setSendBufferSize)(JNIEnv *env, jclass cls, jint hdtc, jint bytes) {
    set_socket_option(hdtc, SOL_SOCKET, SO_SNDBUF, bytes);
}

JNIEXPORT void JNICALL DTC_FN(setRecvBufferSize)(JNIEnv *env, jclass cls, jint hdtc, jint bytes) {
    set_socket_option(hdtc, SOL_SOCKET, SO_RCVBUF, bytes);
}

JNIEXPORT void JNICALL DTC_FN(setSocketPriority)(JNIEnv *env, jclass cls, jint hdtc, jint priority) {
    set_socket_option(hdtc, SOL_SOCKET, SO_PRIORITY, priority);
}

/* Moves the stream on; 1 while it is alive (nothing else to do), negative once it is gone. */
JNIEXPORT jint JNICALL DTC_FN(run)(JNIEnv *env, jclass cls, jint hdtc) {
    int r = DTC_FN(getConnectStatus)(env, cls, hdtc);
    return r < 0 ? r : RC_WOULDBLOCK;
}

JNIEXPORT jint JNICALL DTC_FN(recvFrame)(JNIEnv *env, jclass cls, jint hdtc, jbyteArray buf,
        jint offset, jintArray info) {
    handle *h = acquire(hdtc);
    if (!h)
        return RC_INVALID;
    jint frame[4];
    (*env)->GetIntArrayRegion(env, info, 0, 1, frame);
    int r = stream_recv(env, &h->c, buf, offset, frame[0], frame);
    release(h);
    if (r == RC_OK || r == RC_BUFFER)
        (*env)->SetIntArrayRegion(env, info, 0, 4, frame);
    return r;
}

/* An empty packet keeps the stream alive; the platform drops it. */
JNIEXPORT jint JNICALL DTC_FN(sendEmptyPacket)(JNIEnv *env, jclass cls, jint hdtc) {
    handle *h = acquire(hdtc);
    if (!h)
        return RC_INVALID;
    int r = stream_status(&h->c);
    if (r == RC_OK)
        r = conn_send(&h->c, K_FRAME, 0, 0, NULL, 0, NULL, 0);
    release(h);
    return r;
}

JNIEXPORT jint JNICALL DTC_FN(sendFrame)(JNIEnv *env, jclass cls, jint hdtc, jbyteArray buf,
        jint offset, jint length, jint type, jint no) {
    handle *h = acquire(hdtc);
    if (!h)
        return RC_INVALID;
    int r = stream_send(env, &h->c, type, no, buf, offset, length);
    release(h);
    return r;
}

JNIEXPORT void JNICALL DTC_FN(close)(JNIEnv *env, jclass cls, jint hdtc) {
    drop_handle(hdtc);
}

/* When it connected, the platform's IPv4 address and port, MB and KB received, 1: a platform. */
JNIEXPORT jint JNICALL DTC_FN(getChnInfo)(JNIEnv *env, jclass cls, jint hdtc, jintArray out) {
    handle *h = acquire(hdtc);
    if (!h)
        return RC_INVALID;
    int r = stream_status(&h->c);
    if (r == RC_OK) {
        struct sockaddr_in peer;
        socklen_t len = sizeof peer;
        memset(&peer, 0, sizeof peer);
        getpeername(h->c.fd, (struct sockaddr *) &peer, &len);
        jint info[6] = { (jint) h->c.since, (jint) ntohl(peer.sin_addr.s_addr), ntohs(peer.sin_port),
                         (jint) (h->c.total >> 20), (jint) ((h->c.total >> 10) & 1023), 1 };
        (*env)->SetIntArrayRegion(env, out, 0, 6, info);
    }
    release(h);
    return r;
}

/* ---- com.melraro.channel.MPU ---- */

#define MPU_FN(name) Java_com_melraro_channel_MPU_##name

JNIEXPORT void JNICALL MPU_FN(startUp)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&tableLock);
    started++;
    pthread_mutex_unlock(&tableLock);
}

JNIEXPORT void JNICALL MPU_FN(cleanUp)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&tableLock);
    if (started > 0)
        started--;
    pthread_mutex_unlock(&tableLock);
}

#define KEPT_KEY "register_count"

/* Calls back a void method of the MPU; an exception it throws is printed and cleared. */
static void call_back(JNIEnv *env, handle *h, const char *name, const char *signature, ...) {
    jclass cls = (*env)->GetObjectClass(env, h->self);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, h->self, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* The value the MPU keeps for the library between runs (onReadFromNative). */
static int kept_count(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID read = (*env)->GetMethodID(env, cls, "onReadFromNative", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, KEPT_KEY), none = (*env)->NewStringUTF(env, "0");
    jstring value = (*env)->CallObjectMethod(env, self, read, key, none);
    char *text = utf(env, value);
    int count = atoi(text);
    free(text);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, none);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, cls);
    return count;
}

/* A stream the platform closed: the device's talk or team talk ended. */
static int stream_gone(conn *c) {
    return stream_status(c) < 0 && !*next_frame(c);
}

/*
 * Moves a device's channel on: 0 once registered (and the registrations counted, through
 * onWriteFromNative), 1 while pending, negative when refused or lost. The platform's commands
 * become calls back into the MPU; a talk stream it closed calls back its disconnect.
 */
static int device_status(JNIEnv *env, handle *h) {
    int r = ctl_status(h);
    if (r == RC_OK && !h->registered) {
        char count[16];
        h->registered = 1;
        snprintf(count, sizeof count, "%d", kept_count(env, h->self) + 1);
        jstring key = (*env)->NewStringUTF(env, KEPT_KEY), value = (*env)->NewStringUTF(env, count);
        call_back(env, h, "onWriteFromNative", "(Ljava/lang/String;Ljava/lang/String;)V", key, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    for (msg *m; (m = take(&h->c, K_COMMAND, 0, 0)); free(m)) {
        int v[3] = { 0, 0, 0 };
        sscanf((char *) m->data, "%d %d %d", &v[0], &v[1], &v[2]);
        switch (m->a) {
            case CMD_START_VIDEO:
                call_back(env, h, "onStartVideoFromNative", "(III)V", v[0], v[1], v[2]);
                break;
            case CMD_START_AUDIO:
                call_back(env, h, "onStartAudioFromNative", "(I)V", v[0]);
                break;
            case CMD_START_READ_AUDIO: {
                /* a client talks to the device: its stream is address, port and token */
                char *addr = (char *) m->data, *port = next_field(addr), *token = next_field(port);
                conn_close(&h->talk);
                h->talking = stream_open(&h->talk, addr, atoi(port), token) == RC_OK;
                if (h->talking)
                    call_back(env, h, "onStartReadAudioFromNative", "()V");
                break;
            }
            case CMD_KEY_FRAME:
                call_back(env, h, "onRequestKeyFrameFromNative", "(I)V", v[0]);
                break;
            case CMD_QUALITY:
                call_back(env, h, "onVideoQualityChangedFromNative", "(III)V", v[0], v[1], v[2]);
                break;
            case CMD_START_GPS:
                call_back(env, h, "onStartGPSFromNative", "()V");
                break;
        }
    }
    if (h->talking && stream_gone(&h->talk)) {
        h->talking = 0;
        conn_close(&h->talk);
        call_back(env, h, "onTalkDisconnectFromNative", "()V");
    }
    if (h->teaming && stream_gone(&h->team)) {
        h->teaming = 0;
        conn_close(&h->team);
        call_back(env, h, "onTeamTalkDisconnectFromNative", "()V");
    }
    return r;
}

JNIEXPORT jint JNICALL MPU_FN(create)(JNIEnv *env, jobject self, jstring addr, jint port, jstring puid,
        jbyteArray pwdHash, jint producerID, jstring deviceName, jstring model, jstring softwareVer,
        jboolean fixAddr, jintArray out) {
    char producer[16], count[16];
    snprintf(producer, sizeof producer, "%d", producerID);
    snprintf(count, sizeof count, "%d", kept_count(env, self));
    char *a = utf(env, addr), *p = utf(env, puid), *pw = hex(env, pwdHash), *d = utf(env, deviceName),
         *m = utf(env, model), *v = utf(env, softwareVer);
    char *login = join(p, pw, producer, d, m, v, count, NULL);
    int id = 0, r = ctl_create(a, port, 1, login, &id);
    free(a); free(p); free(pw); free(d); free(m); free(v); free(login);
    if (r != RC_OK)
        return r;
    handle *h = acquire(id);
    h->self = (*env)->NewGlobalRef(env, self);
    release(h);
    set_int(env, out, id);
    return RC_OK;
}

JNIEXPORT void JNICALL MPU_FN(delete)(JNIEnv *env, jobject self, jint handle_id) {
    handle *h = acquire(handle_id);
    if (!h)
        return;
    if (h->self)
        (*env)->DeleteGlobalRef(env, h->self);
    h->self = NULL;
    release(h);
    drop_handle(handle_id);
}

JNIEXPORT jint JNICALL MPU_FN(run)(JNIEnv *env, jclass cls, jint handle_id) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    int r = device_status(env, h);
    release(h);
    return r;
}

/* A resource of the device; "ST" names the device itself. Queued until the channel is made. */
JNIEXPORT void JNICALL MPU_FN(addRes)(JNIEnv *env, jclass cls, jint handle_id, jstring type, jstring name, jstring desc) {
    handle *h = acquire(handle_id);
    if (!h)
        return;
    char *t = utf(env, type), *n = utf(env, name), *d = utf(env, desc), *res = join(t, n, d, NULL);
    conn_send(&h->c, K_ADDRES, 0, 0, res, strlen(res), NULL, 0);
    free(t); free(n); free(d); free(res);
    release(h);
}

/* Media go over TCP, on the channel, whichever mode is set (MPU_VATRANSMODE_TCP). */
JNIEXPORT void JNICALL MPU_FN(setVATransMode)(JNIEnv *env, jclass cls, jint handle_id, jint type) {
    set_setting(handle_id, offsetof(handle, transMode), type);
}

/* The audio algorithm that the storage heads of the device's audio frames name. */
JNIEXPORT void JNICALL MPU_FN(setAudioAlg)(JNIEnv *env, jclass cls, jint handle_id, jint alg) {
    set_setting(handle_id, offsetof(handle, audioAlg), alg);
}

JNIEXPORT jint JNICALL MPU_FN(sendRequest)(JNIEnv *env, jclass cls, jint handle_id, jbyte type, jstring target,
        jstring body, jintArray process) {
    return request(env, handle_id, type, target, body, process);
}

JNIEXPORT jint JNICALL MPU_FN(recvResponse)(JNIEnv *env, jclass cls, jint handle_id, jint process, jobjectArray out) {
    return MC_FN(llRecvResponse)(env, cls, handle_id, process, out);
}

JNIEXPORT jint JNICALL MPU_FN(recvNotify)(JNIEnv *env, jclass cls, jint handle_id, jobjectArray out) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    device_status(env, h);
    release(h);
    return notify(env, handle_id, NULL, out);
}

/* A notification to the platform, for dst (a user, a device, or everyone when empty). */
JNIEXPORT jint JNICALL MPU_FN(sendNotify)(JNIEnv *env, jclass cls, jint handle_id, jint param, jshort pttCmd,
        jstring msgBody, jstring dst) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    char *d = utf(env, dst), *b = utf(env, msgBody), *payload = join(d, b, NULL);
    int r = conn_send(&h->c, K_NOTIFY, param, (unsigned short) pttCmd, payload, strlen(payload), NULL, 0);
    free(d); free(b); free(payload);
    release(h);
    return r;
}

/* Sends a frame with its storage head (UTC seconds, timestamp ms, the rest as given). */
static int write_frame(JNIEnv *env, conn *c, int type, unsigned no, unsigned char *head, int headLen,
                       jbyteArray data, int offset, int len, unsigned millis) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned utc = (unsigned) time(NULL);
    for (int i = 0; i < 4; i++) {
        head[i] = utc >> (8 * i);
        head[4 + i] = millis >> (8 * i);
    }
    int key = type == 1 && key_frame((unsigned char *) bytes + offset, len);
    unsigned char *frame = malloc(headLen + len);
    memcpy(frame, head, headLen);
    memcpy(frame + headLen, bytes + offset, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    int r = conn_send(c, K_FRAME, type | key << 8, no, frame, headLen + len, NULL, 0);
    free(frame);
    return r;
}

JNIEXPORT jint JNICALL MPU_FN(writeVideoFrameWithStorageHead)(JNIEnv *env, jclass cls, jint handle_id,
        jint encodeType, jbyteArray data, jint offset, jint len, jint timeOffset, jint flags, jint timestamp) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    /* the platform writes the picture's size, from the SPS, into the head */
    unsigned char head[40] = { 0 };
    int r = device_status(env, h);
    if (r == RC_OK)
        r = write_frame(env, &h->c, 1, h->videoNo++, head, sizeof head, data, offset, len, timestamp);
    release(h);
    return r;
}

/* Audio goes to the platform and, while the device talks in a team, to the team. */
JNIEXPORT jint JNICALL MPU_FN(writeAudioFrameWithStorageHead)(JNIEnv *env, jclass cls, jint handle_id,
        jint encodeType, jbyteArray data, jint offset, jint len) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    unsigned char head[12] = { 0 };
    int r = device_status(env, h);
    head[8] = h->audioAlg;
    unsigned millis = (unsigned) now_ms();
    if (r == RC_OK)
        r = write_frame(env, &h->c, 2, h->audioNo, head, sizeof head, data, offset, len, millis);
    if (r == RC_OK && h->teaming && stream_status(&h->team) == RC_OK)
        r = write_frame(env, &h->team, 2, h->audioNo, head, sizeof head, data, offset, len, millis);
    h->audioNo++;
    release(h);
    return r;
}

JNIEXPORT jint JNICALL MPU_FN(writeGPSFrame)(JNIEnv *env, jclass cls, jint handle_id, jdouble latitude,
        jdouble longitude, jdouble altitude, jdouble speed, jdouble angle, jint gnssType) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    char gps[256];
    snprintf(gps, sizeof gps, "%.7f %.7f %.2f %.2f %.2f %d", latitude, longitude, altitude, speed, angle, gnssType);
    int r = device_status(env, h);
    if (r == RC_OK)
        r = conn_send(&h->c, K_GPS, 0, 0, gps, strlen(gps), NULL, 0);
    release(h);
    return r;
}

/*
 * The next audio frame (with its storage head) of the talk, else of the team talk: its length;
 * 0 while none came, -2 when it does not fit in len, -12 with no talk.
 */
JNIEXPORT jint JNICALL MPU_FN(readAudioFrameWithStorageHead)(JNIEnv *env, jclass cls, jint handle_id,
        jbyteArray data, jint offset, jint len) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    device_status(env, h);
    int r = h->talking || h->teaming ? 0 : RC_INVALID;
    conn *streams[2] = { h->talking ? &h->talk : NULL, h->teaming ? &h->team : NULL };
    for (int i = 0; i < 2 && r == 0; i++) {
        if (!streams[i] || stream_status(streams[i]) < 0)
            continue;
        msg **p = next_frame(streams[i]), *m = *p;
        if (!m || m->kind != K_FRAME)
            continue;
        if ((int) m->len > len) {
            r = -RC_BUFFER;
        } else {
            (*env)->SetByteArrayRegion(env, data, offset, m->len, (jbyte *) m->data);
            r = m->len;
            *p = m->next;
            free(m);
        }
    }
    release(h);
    return r;
}

static int open_talk(JNIEnv *env, jint handle_id, int team, jstring address, jint port, jstring token) {
    handle *h = acquire(handle_id);
    if (!h)
        return RC_INVALID;
    conn *c = team ? &h->team : &h->talk;
    char *a = utf(env, address), *t = utf(env, token);
    conn_close(c);
    int r = stream_open(c, a, port, t);
    *(team ? &h->teaming : &h->talking) = r == RC_OK;
    free(a);
    free(t);
    release(h);
    return r;
}

static void close_talk(jint handle_id, int team, int sectionEnd) {
    handle *h = acquire(handle_id);
    if (!h)
        return;
    conn *c = team ? &h->team : &h->talk;
    if (sectionEnd && stream_status(c) == RC_OK)
        conn_send(c, K_END, 0, 0, NULL, 0, NULL, 0);
    conn_close(c);
    *(team ? &h->teaming : &h->talking) = 0;
    release(h);
}

JNIEXPORT jint JNICALL MPU_FN(startTalk)(JNIEnv *env, jclass cls, jint handle_id, jstring address, jint port, jstring token) {
    return open_talk(env, handle_id, 0, address, port, token);
}

JNIEXPORT jint JNICALL MPU_FN(startTeamTalk)(JNIEnv *env, jclass cls, jint handle_id, jstring address, jint port, jstring token) {
    return open_talk(env, handle_id, 1, address, port, token);
}

JNIEXPORT void JNICALL MPU_FN(stopTalk)(JNIEnv *env, jclass cls, jint handle_id) {
    close_talk(handle_id, 0, 0);
}

JNIEXPORT void JNICALL MPU_FN(stopTeamTalk)(JNIEnv *env, jclass cls, jint handle_id) {
    close_talk(handle_id, 1, 0);
}

/* The device's turn in the team talk is over: the platform is told, and the stream closed. */
JNIEXPORT void JNICALL MPU_FN(teamTalkSectionEnd)(JNIEnv *env, jclass cls, jint handle_id) {
    close_talk(handle_id, 1, 1);
}
