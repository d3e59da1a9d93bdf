/*
 * Stands in for libhnapkits, the native side of com.drarano.srd1.crossover.hnap.HnapKits.
 * HnapSetTime is called with the device address, user and password (Main.syncCameraTime) and sets
 * the device's clock to the phone's local time with one HNAP call:
 *   POST /HNAP1/ on port 80, "SOAPAction: SetTime", Basic authorization of user:password,
 *   body <SetTime><Date>YYYY-MM-DD</Date><Time>HH:MM:SS</Time></SetTime> in a SOAP envelope.
 * The answer is read and dropped; errors are silent, as the Java side expects nothing back.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static void base64(const char *in, char *out)
{
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), o = 0;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        out[o++] = t[(v >> 18) & 63];
        out[o++] = t[(v >> 12) & 63];
        out[o++] = i + 1 < n ? t[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? t[v & 63] : '=';
    }
    out[o] = 0;
}

static void set_time(const char *host, const char *user, const char *pwd)
{
    struct addrinfo hints, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, "80", &hints, &ai) != 0)
        return;
    int s = socket(ai->ai_family, ai->ai_socktype, 0);
    struct timeval tv = { 5, 0 };
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
        char cred[512], auth[700], body[512], req[2048];
        time_t now = time(NULL);
        struct tm tm;
        localtime_r(&now, &tm);
        snprintf(cred, sizeof cred, "%s:%s", user, pwd);
        base64(cred, auth);
        int blen = snprintf(body, sizeof body,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                "<SetTime><Date>%04d-%02d-%02d</Date><Time>%02d:%02d:%02d</Time></SetTime>"
                "</soap:Body></soap:Envelope>",
                tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec);
        int rlen = snprintf(req, sizeof req,
                "POST /HNAP1/ HTTP/1.0\r\nHost: %s\r\nAuthorization: Basic %s\r\nSOAPAction: SetTime\r\n"
                "Content-Type: text/xml; charset=utf-8\r\nContent-Length: %d\r\n\r\n%s",
                host, auth, blen, body);
        if (write(s, req, rlen) == rlen) {
            char buf[1024];
            while (read(s, buf, sizeof buf) > 0)
                ;
        }
    }
    if (s >= 0)
        close(s);
    freeaddrinfo(ai);
}

JNIEXPORT void JNICALL Java_com_drarano_srd1_crossover_hnap_HnapKits_HnapSetTime(JNIEnv *env, jobject self,
        jstring year, jstring moth, jstring day)
{
    (void) self;
    if (year == NULL || moth == NULL || day == NULL)
        return;
    const char *host = (*env)->GetStringUTFChars(env, year, NULL);
    const char *user = (*env)->GetStringUTFChars(env, moth, NULL);
    const char *pwd = (*env)->GetStringUTFChars(env, day, NULL);
    if (host && user && pwd)
        set_time(host, user, pwd);
    if (host) (*env)->ReleaseStringUTFChars(env, year, host);
    if (user) (*env)->ReleaseStringUTFChars(env, moth, user);
    if (pwd) (*env)->ReleaseStringUTFChars(env, day, pwd);
}
