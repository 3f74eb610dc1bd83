/*
 * Stand-in for the native tunnel engine zalmerex_tunnel (tunnel/NativeTunnel.kt). It carries no
 * proxy protocol; it does what it can on this machine: it keeps the TUN descriptor, the owning
 * VpnService and the YAML configuration that start gives it, counts the bytes read from the
 * descriptor as upload (it writes nothing back, so download stays 0), keeps the route mode, and
 * times a TCP connection to a node's server and port for delay and probe.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TIMEOUT_MS 5000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *configuration;          /* the kept YAML text, NUL-terminated */
static jobject owner;                /* global reference to the VpnService */
static int tun = -1, wake[2] = { -1, -1 }, global_mode;
static pthread_t reader;
static long long uploaded;

/* One line of the block-style YAML that SnakeYAML writes; indent counts a list item's "- ". */
struct line {
    const char *next;
    char section[64], key[64], value[512];
    int column, indent, dash;
};

static void copy(char *to, size_t size, const char *from, size_t length)
{
    if (length >= size) length = 0;
    memcpy(to, from, length);
    to[length] = 0;
}

/* Reads the next non-blank line; section is the last top-level key. */
static int next_line(struct line *l)
{
    const char *p, *end, *colon;
    do {
        if (*(p = l->next) == 0) return 0;
        l->next = (end = strchr(p, '\n')) ? end + 1 : (end = p + strlen(p));
        for (l->column = 0; p < end && *p == ' '; p++) l->column++;
    } while (p == end);
    l->dash = *p == '-' && (p + 1 == end || p[1] == ' ');
    l->indent = l->column + (l->dash ? 2 : 0);
    if (l->dash) p += p + 1 < end ? 2 : 1;
    for (colon = p; colon < end && !(*colon == ':' && (colon + 1 == end || colon[1] == ' ')); colon++) {}
    copy(l->key, sizeof l->key, p, colon < end ? (size_t) (colon - p) : 0);
    if (colon < end) p = colon + 1 < end ? colon + 2 : end;
    if (end - p >= 2 && (*p == '\'' || *p == '"') && end[-1] == *p) p++, end--;
    copy(l->value, sizeof l->value, p, end - p);
    if (l->indent == 0) copy(l->section, sizeof l->section, l->key, strlen(l->key));
    return 1;
}

/* Finds the proxy called name under proxies: (or the one under proxy: when name is NULL) and puts
   its server, or the first address hosts: pins that server to, in host. Returns its port or 0. */
static int find_node(const char *text, const char *name, char *host)
{
    struct line l = { .next = text };
    char found[512] = "", server[512] = "";
    int port = 0, more, matched = 0, pinned = 0;
    do {
        if (!(more = next_line(&l)) || l.column == 0) {
            matched = server[0] && port > 0 && port < 65536 && (name == NULL || strcmp(found, name) == 0);
            if (matched) break;
            found[0] = server[0] = 0;
            port = 0;
        }
        if (more && l.indent == 2 && strcmp(l.section, name == NULL ? "proxy" : "proxies") == 0) {
            if (strcmp(l.key, "name") == 0) strcpy(found, l.value);
            if (strcmp(l.key, "server") == 0) strcpy(server, l.value);
            if (strcmp(l.key, "port") == 0) port = atoi(l.value);
        }
    } while (more);
    if (!matched) return 0;
    copy(host, 256, server, strlen(server));
    for (l.next = text, l.section[0] = 0; next_line(&l);) {
        if (strcmp(l.section, "hosts") != 0 || l.column == 0) continue;
        if (!l.dash) pinned = strcmp(l.key, server) == 0;
        else if (pinned && !l.key[0]) {
            copy(host, 256, l.value, strlen(l.value));
            break;
        }
    }
    return host[0] ? port : 0;
}

static long long now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* Times a TCP connection to the node in whole ms, rounded up, or -1 when it fails. With a protector,
   each socket is first protected by that VpnService, so that it bypasses the tunnel. */
static jint measure(JNIEnv *env, const char *text, const char *name, jobject protector)
{
    char host[256], service[8];
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM, .ai_flags = AI_NUMERICSERV }, *list, *a;
    long long deadline = now_us() + TIMEOUT_MS * 1000LL, start;
    jint result = -1;
    int port = find_node(text, name, host);
    snprintf(service, sizeof service, "%d", port);
    if (port == 0 || getaddrinfo(host, service, &hints, &list) != 0) return -1;
    for (a = list; a != NULL && result < 0 && now_us() < deadline; a = a->ai_next) {
        int s = socket(a->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0), error = 0;
        socklen_t length = sizeof error;
        struct pollfd p = { .fd = s, .events = POLLOUT };
        if (s < 0) continue;
        if (protector != NULL && !(*env)->CallBooleanMethod(env, protector,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, protector), "protect", "(I)Z"), s)) {
            close(s);
            break;
        }
        start = now_us();
        if (connect(s, a->ai_addr, a->ai_addrlen) == 0 ||
            (errno == EINPROGRESS && poll(&p, 1, deadline > start ? (int) ((deadline - start) / 1000) : 0) == 1 &&
             getsockopt(s, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0))
            result = (jint) ((now_us() - start) / 1000 + 1);
        close(s);
    }
    freeaddrinfo(list);
    return result;
}

/* Counts what is read from the TUN descriptor until stop wakes it or the descriptor ends. */
static void *read_tun(void *unused)
{
    static char packet[65536];
    struct pollfd p[2] = { { .fd = tun, .events = POLLIN }, { .fd = wake[0], .events = POLLIN } };
    ssize_t n;
    for (;;) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (p[1].revents) break;
        if ((n = read(tun, packet, sizeof packet)) > 0) __atomic_add_fetch(&uploaded, n, __ATOMIC_RELAXED);
        else if (n == 0 || (errno != EINTR && errno != EAGAIN)) break;
    }
    return unused;
}

static void forget(char *text)
{
    if (text != NULL) memset(text, 0, strlen(text));
    free(text);
}

static void stop_locked(JNIEnv *env)
{
    if (tun >= 0) {
        if (write(wake[1], "", 1) == 1) pthread_join(reader, NULL);
        close(wake[0]);
        close(wake[1]);
        close(tun);
        tun = -1;
    }
    if (owner != NULL) (*env)->DeleteGlobalRef(env, owner);
    owner = NULL;
    forget(configuration);
    configuration = NULL;
    uploaded = 0;
}

/* Copies a Java byte array into a NUL-terminated string. */
static char *text_of(JNIEnv *env, jbyteArray bytes)
{
    jsize size = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    char *text = calloc(size + 1, 1);
    if (text != NULL && size > 0) (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *) text);
    return text;
}

/* 0 started, 1 configuration without a rule/global mode or its selected node, 2 fd not open. */
JNIEXPORT jint JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_start(JNIEnv *env, jobject self, jint fd, jbyteArray bytes,
                                                jobject service, jstring directory, jint mtu)
{
    char *text = text_of(env, bytes), host[256], mode[512] = "", selected[512] = "";
    struct line l = { .next = text };
    int result = 0;
    if (text == NULL) return 3;
    while (next_line(&l)) {
        if (l.indent == 0 && strcmp(l.key, "mode") == 0) strcpy(mode, l.value);
        if (strcmp(l.section, "proxy-groups") == 0 && strcmp(l.key, "default-selected") == 0) strcpy(selected, l.value);
    }
    pthread_mutex_lock(&lock);
    stop_locked(env);
    if ((strcmp(mode, "rule") != 0 && strcmp(mode, "global") != 0) || !find_node(text, selected, host)) {
        result = 1;
    } else if ((tun = fcntl(fd, F_DUPFD_CLOEXEC, 0)) < 0) {
        result = 2;
    } else if (pipe(wake) != 0 || pthread_create(&reader, NULL, read_tun, NULL) != 0) {
        close(tun);
        tun = -1;
        result = 3;
    } else {
        configuration = text;
        owner = (*env)->NewGlobalRef(env, service);
        global_mode = strcmp(mode, "global") == 0;
    }
    pthread_mutex_unlock(&lock);
    if (result != 0) forget(text);
    return result;
}

JNIEXPORT void JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_stop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    stop_locked(env);
    pthread_mutex_unlock(&lock);
}

/* [uploaded, downloaded] bytes since start, or null when no tunnel runs. */
JNIEXPORT jlongArray JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_readTraffic(JNIEnv *env, jobject self)
{
    jlongArray result = NULL;
    pthread_mutex_lock(&lock);
    if (tun >= 0 && (result = (*env)->NewLongArray(env, 2)) != NULL) {
        jlong counts[2] = { __atomic_load_n(&uploaded, __ATOMIC_RELAXED), 0 };
        (*env)->SetLongArrayRegion(env, result, 0, 2, counts);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Times the running configuration's proxy called node; testUrl is not fetched, since nothing
   here speaks the node's protocol. */
JNIEXPORT jint JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_delay(JNIEnv *env, jobject self, jstring node, jstring testUrl)
{
    const char *name;
    char *text = NULL;
    jobject protector = NULL;
    jint result = -1;
    pthread_mutex_lock(&lock);
    if (configuration != NULL && (text = strdup(configuration)) != NULL)
        protector = (*env)->NewLocalRef(env, owner);
    pthread_mutex_unlock(&lock);
    if (text != NULL && (name = (*env)->GetStringUTFChars(env, node, NULL)) != NULL) {
        result = measure(env, text, name, protector);
        (*env)->ReleaseStringUTFChars(env, node, name);
    }
    forget(text);
    return result;
}

/* Switches the running tunnel's mode; false when none runs. */
JNIEXPORT jboolean JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_setMode(JNIEnv *env, jobject self, jboolean global)
{
    jboolean running;
    pthread_mutex_lock(&lock);
    if ((running = configuration != NULL)) global_mode = global;
    pthread_mutex_unlock(&lock);
    return running;
}

/* Times the proxy of a probe configuration. requiresProtection (a tunnel is up) has the socket
   protected by the running tunnel's VpnService; with no tunnel kept, that probe fails. */
JNIEXPORT jint JNICALL
Java_com_zalmerex_vpn_tunnel_NativeTunnel_probe(JNIEnv *env, jobject self, jbyteArray bytes, jstring testUrl,
                                                jboolean requiresProtection)
{
    char *text = text_of(env, bytes);
    jobject protector = NULL;
    jint result = -1;
    if (requiresProtection) {
        pthread_mutex_lock(&lock);
        protector = (*env)->NewLocalRef(env, owner);
        pthread_mutex_unlock(&lock);
    }
    if (text != NULL && (!requiresProtection || protector != NULL)) result = measure(env, text, NULL, protector);
    forget(text);
    return result;
}
