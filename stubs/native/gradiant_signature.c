/*
 * Plain stand-in for the vendor's native signature engine, which cannot be had here.
 *
 * It is written only from the Java callers in this repository (org.talvador.*) and implements
 * every `native` method they declare with simple, predictable behaviour:
 *   - initialisation succeeds when the resource files listed in
 *     /resources/resources_gradiant_signature.lst were unpacked (NativeUtils.load) into the path;
 *   - preprocessing scales x, y, time (and any other present channel) into 0..1 and rates the
 *     complexity from the number of samples and strokes;
 *   - a profile ("template") is a small header plus the mean of the enrolled signatures'
 *     normalized shapes resampled to NPTS points; matching scores the mean point distance;
 *   - byte conversions use this file's own little-endian format;
 *   - the SDK licence is never granted: no licence is valid and no activation is accepted.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            stubs/native/gradiant_signature.c -o libGradiantSignature.so -lm
 * C99, libc + jni.h + libm only.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STANDIN_VERSION "standin-1.0 (plain stand-in engine)"
#define PKG "org/talvador/biometrics/signature/"
#define C_FEATURE PKG "patterns/SignatureFeature"
#define C_FSET PKG "patterns/FeaturesSet"
#define C_SIGNATURE PKG "patterns/Signature"
#define C_RAW PKG "patterns/RawSignature"
#define C_PROFILE PKG "profiles/SignatureProfile"
#define C_EXRESULT PKG "extractor/SignatureExtractorResult"
#define C_MRESULT PKG "matcher/SignatureMatcherResult"
#define C_ACTRESULT "org/talvador/licensemanager/signature/ActivationResult"
#define S_FEATURE "L" C_FEATURE ";"
#define S_FSET "L" C_FSET ";"

#define NPTS 64                  /* resampled points per shape */
#define MATCH_THRESHOLD 0.50f    /* score >= threshold: GENUINE */
#define SUSPICIOUS_FLOOR 0.40f   /* floor <= score < threshold: SUSPICIOUS; below: IMPOSTOR */
#define MAX_REQUESTED 1000

#define LICENSE_URL_PROPERTY "signature.sdk.license.url"
#define LICENSE_URL_ENV "SIGNATURE_SDK_LICENSE_URL"
#define LICENSE_URL_DEFAULT "https://127.0.0.1:9443"

/* Resource files the list names; NativeUtils copies them into the path given to nativeInitialize. */
static const char *const RESOURCE_FILES[] = {"engine_config.txt", "engine_model.txt"};
#define RESOURCE_MARKER "# signature engine stand-in resource"

/* Complexity tags = SignatureComplexity ordinals. */
enum { CX_INSUFFICIENT, CX_LOW, CX_MEDIUM, CX_HIGH, CX_UNKNOWN };
/* SignatureExtractorResult.setSignatureExtractorStatusProcessByTag tags. */
enum { ST_PROCESSED, ST_COHERENCE_DISCARDED, ST_COMPLEXITY_DISCARDED, ST_ENOUGH, ST_FINISHED, ST_UNKNOWN };
/* SignatureMatcherResult.setSignatureMatcherDecisionByTag tags. */
enum { DC_GENUINE, DC_SUSPICIOUS, DC_IMPOSTOR, DC_UNKNOWN };
/* startWithSettings error codes (0 = ok, -1 is the Java side's "not linked"). */
enum { EX_OK = 0, EX_BAD_SETTINGS = 1, EX_NO_HANDLE = 2 };

/* ------------------------------------------------------------------ JNI helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static void *xalloc(JNIEnv *env, size_t n)
{
    void *p = calloc(n ? n : 1, 1);
    if (!p) throw_new(env, "java/lang/OutOfMemoryError", "stand-in engine: out of memory");
    return p;
}

static jobject new_obj(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", sig);
    if (!m) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static jobject get_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jfieldID f = fid(env, o, name, sig);
    return f ? (*env)->GetObjectField(env, o, f) : NULL;
}

static int set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
    jfieldID f = fid(env, o, name, sig);
    if (!f) return -1;
    (*env)->SetObjectField(env, o, f, v);
    return 0;
}

static int call_int(JNIEnv *env, jobject o, const char *name, int *out)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
    (*env)->DeleteLocalRef(env, c);
    if (!m) return -1;
    *out = (*env)->CallIntMethod(env, o, m);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int call_void_int(JNIEnv *env, jobject o, const char *name, int arg)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, "(I)V");
    (*env)->DeleteLocalRef(env, c);
    if (!m) return -1;
    (*env)->CallVoidMethod(env, o, m, (jint)arg);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jbyteArray bytes_to_java(JNIEnv *env, const unsigned char *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* Copies a Java byte[] into malloc'd memory; returns NULL (no exception) for a null array. */
static unsigned char *bytes_from_java(JNIEnv *env, jbyteArray a, size_t *n)
{
    *n = 0;
    if (!a) return NULL;
    jsize len = (*env)->GetArrayLength(env, a);
    unsigned char *p = xalloc(env, (size_t)len);
    if (!p) return NULL;
    if (len) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    *n = (size_t)len;
    return p;
}

/* ------------------------------------------------------------------ features in C */

enum { F_T, F_X, F_Y, F_P, F_AZ, F_EL, NF };
static const char *const FNAMES[NF] = {"timeFeature", "xFeature", "yFeature",
                                       "pressureFeature", "azimuthFeature", "elevationFeature"};

typedef struct { int present; int n; /* -1: null values */ float *v; float min, max; int used; } Feat;
typedef struct { int present; Feat f[NF]; } FSet;

static void free_set(FSet *s)
{
    for (int i = 0; i < NF; i++) free(s->f[i].v);
    memset(s, 0, sizeof *s);
}

static int read_feat(JNIEnv *env, jobject fo, Feat *o)
{
    o->present = 1;
    jfloatArray va = (jfloatArray)get_obj(env, fo, "values", "[F");
    if ((*env)->ExceptionCheck(env)) return -1;
    o->n = -1;
    if (va) {
        o->n = (*env)->GetArrayLength(env, va);
        if (!(o->v = xalloc(env, sizeof(float) * (size_t)o->n))) return -1;
        (*env)->GetFloatArrayRegion(env, va, 0, o->n, o->v);
        (*env)->DeleteLocalRef(env, va);
    }
    jfieldID fmin = fid(env, fo, "min", "F"), fmax = fid(env, fo, "max", "F"), fused = fid(env, fo, "used", "Z");
    if (!fmin || !fmax || !fused) return -1;
    o->min = (*env)->GetFloatField(env, fo, fmin);
    o->max = (*env)->GetFloatField(env, fo, fmax);
    o->used = (*env)->GetBooleanField(env, fo, fused) ? 1 : 0;
    return 0;
}

/* Reads a FeaturesSet object (null gives an absent set). On error an exception is pending. */
static int read_set(JNIEnv *env, jobject fs, FSet *s)
{
    memset(s, 0, sizeof *s);
    if (!fs) return 0;
    s->present = 1;
    for (int i = 0; i < NF; i++) {
        jobject fo = get_obj(env, fs, FNAMES[i], S_FEATURE);
        if ((*env)->ExceptionCheck(env)) return -1;
        if (fo) {
            int r = read_feat(env, fo, &s->f[i]);
            (*env)->DeleteLocalRef(env, fo);
            if (r) return -1;
        }
    }
    return 0;
}

static jobject make_feat(JNIEnv *env, const Feat *f)
{
    jfloatArray va = NULL;
    if (f->n >= 0) {
        if (!(va = (*env)->NewFloatArray(env, f->n))) return NULL;
        if (f->n) (*env)->SetFloatArrayRegion(env, va, 0, f->n, f->v);
    }
    jobject o = new_obj(env, C_FEATURE, "([FFFZ)V", va, (jfloat)f->min, (jfloat)f->max,
                        (jboolean)(f->used ? JNI_TRUE : JNI_FALSE));
    if (va) (*env)->DeleteLocalRef(env, va);
    return o;
}

/* Builds a FeaturesSet object; NULL with no exception pending means an absent set. */
static jobject make_set(JNIEnv *env, const FSet *s)
{
    if (!s->present) return NULL;
    jobject fs = new_obj(env, C_FSET, "()V");
    if (!fs) return NULL;
    for (int i = 0; i < NF; i++) {
        if (!s->f[i].present) continue;
        jobject fo = make_feat(env, &s->f[i]);
        if (!fo || set_obj(env, fs, FNAMES[i], S_FEATURE, fo)) return NULL;
        (*env)->DeleteLocalRef(env, fo);
    }
    return fs;
}

/* ------------------------------------------------------------------ preprocessing */

/* Number of usable (x, y) samples, or -1 when the set has no x / y values. */
static int set_len(const FSet *s)
{
    if (!s->present) return -1;
    const Feat *x = &s->f[F_X], *y = &s->f[F_Y];
    if (!x->present || !y->present || x->n < 0 || y->n < 0) return -1;
    return x->n < y->n ? x->n : y->n;
}

static float range_of(const float *v, int n, float *mn)
{
    float lo = 0, hi = 0;
    for (int i = 0; i < n; i++) {
        if (i == 0 || v[i] < lo) lo = v[i];
        if (i == 0 || v[i] > hi) hi = v[i];
    }
    *mn = lo;
    return hi - lo;
}

/* Scales v into 0..1 by its own range; a flat sequence becomes `flat`. */
static void scale01(const float *v, int n, float *out, float flat)
{
    float lo, r = range_of(v, n, &lo);
    for (int i = 0; i < n; i++) out[i] = r > 0 ? (v[i] - lo) / r : flat;
}

/* Strokes from pen codes (0 down, 1 move, 2 up) when the pressure channel holds only those,
 * otherwise from time gaps well above the mean sampling interval. */
static int count_strokes(const FSet *s, int n)
{
    const Feat *p = &s->f[F_P], *t = &s->f[F_T];
    if (p->present && p->n >= n && n > 0) {
        int codes = 1, downs = 0, ups = 0;
        for (int i = 0; i < n; i++) {
            if (p->v[i] == 0.0f) downs++;
            else if (p->v[i] == 2.0f) ups++;
            else if (p->v[i] != 1.0f) codes = 0;
        }
        if (codes) return downs > ups ? (downs > 0 ? downs : 1) : (ups > 0 ? ups : 1);
    }
    int k = 1;
    if (t->present && t->n >= n && n > 1) {
        float mean = (t->v[n - 1] - t->v[0]) / (float)(n - 1);
        if (mean > 0)
            for (int i = 1; i < n; i++)
                if (t->v[i] - t->v[i - 1] > 5.0f * mean) k++;
    }
    return k;
}

/* Complexity grows with samples and strokes; a dot (few samples or no extent) is insufficient. */
static int rate_complexity(int n, int strokes, float xr, float yr)
{
    if (n < 10 || (xr <= 0 && yr <= 0)) return CX_INSUFFICIENT;
    int score = n + 25 * (strokes - 1);
    return score < 40 ? CX_LOW : score < 100 ? CX_MEDIUM : CX_HIGH;
}

/* Resamples the polyline (x, y) to NPTS points evenly spaced along its length. */
static void resample(const float *x, const float *y, int n, float *out)
{
    double total = 0;
    for (int i = 1; i < n; i++) total += hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
    if (n < 2 || total <= 0) {
        for (int k = 0; k < NPTS; k++) { out[2 * k] = n ? x[0] : 0.5f; out[2 * k + 1] = n ? y[0] : 0.5f; }
        return;
    }
    int j = 0;
    double acc = 0, seg = hypot(x[1] - x[0], y[1] - y[0]);
    for (int k = 0; k < NPTS; k++) {
        double target = total * k / (NPTS - 1);
        while (j < n - 2 && acc + seg < target) {
            acc += seg;
            j++;
            seg = hypot(x[j + 1] - x[j], y[j + 1] - y[j]);
        }
        double u = seg > 0 ? (target - acc) / seg : 0;
        if (u < 0) u = 0;
        if (u > 1) u = 1;
        out[2 * k] = (float)(x[j] + u * (x[j + 1] - x[j]));
        out[2 * k + 1] = (float)(y[j] + u * (y[j + 1] - y[j]));
    }
}

static double shape_distance(const float *a, const float *b)
{
    double d = 0;
    for (int k = 0; k < NPTS; k++) d += hypot(a[2 * k] - b[2 * k], a[2 * k + 1] - b[2 * k + 1]);
    return d / NPTS;
}

/* Normalizes `raw` into `norm` (may be NULL), rates its complexity and resamples its shape
 * (`shape` may be NULL). Returns -1 when raw has no x / y samples (no exception thrown). */
static int analyse(JNIEnv *env, const FSet *raw, FSet *norm, int *cplx, float *shape)
{
    FSet tmp;
    int n = set_len(raw);
    if (n < 0) return -1;
    if (!norm) norm = &tmp;
    memset(norm, 0, sizeof *norm);
    norm->present = 1;
    for (int i = 0; i < NF; i++) {
        const Feat *rf = &raw->f[i];
        Feat *nf = &norm->f[i];
        int m = (i == F_X || i == F_Y || i == F_T) ? n : rf->n;
        if (i != F_X && i != F_Y && i != F_T && !rf->present) continue;
        nf->present = 1;
        if (m < 0) { *nf = *rf; nf->v = NULL; continue; }   /* channel without values: as given */
        if (!(nf->v = xalloc(env, sizeof(float) * (size_t)m))) { free_set(norm); return -2; }
        nf->n = m;
        nf->min = 0.0f;
        nf->max = 1.0f;
        nf->used = (i == F_X || i == F_Y || i == F_T) ? 1 : rf->used;
        if (i == F_T && !(rf->present && rf->n >= n))        /* no time: sample index */
            for (int k = 0; k < n; k++) nf->v[k] = n > 1 ? (float)k / (float)(n - 1) : 0.0f;
        else
            scale01(rf->v, m, nf->v, (i == F_X || i == F_Y) ? 0.5f : 0.0f);
    }
    float lo, xr = range_of(raw->f[F_X].v, n, &lo), yr = range_of(raw->f[F_Y].v, n, &lo);
    if (cplx) *cplx = rate_complexity(n, count_strokes(raw, n), xr, yr);
    if (shape) resample(norm->f[F_X].v, norm->f[F_Y].v, n, shape);
    if (norm == &tmp) free_set(&tmp);
    return 0;
}

/* Reads a Signature's sets and stored complexity tag. */
static int read_signature(JNIEnv *env, jobject sig, FSet *raw, FSet *norm, int *tag)
{
    memset(raw, 0, sizeof *raw);
    memset(norm, 0, sizeof *norm);
    jobject r = get_obj(env, sig, "rawFeaturesSet", S_FSET);
    if ((*env)->ExceptionCheck(env) || read_set(env, r, raw)) return -1;
    jobject m = get_obj(env, sig, "normFeaturesSet", S_FSET);
    if ((*env)->ExceptionCheck(env) || read_set(env, m, norm)) return -1;
    if (r) (*env)->DeleteLocalRef(env, r);
    if (m) (*env)->DeleteLocalRef(env, m);
    return tag ? call_int(env, sig, "getSignatureComplexityTag", tag) : 0;
}

/* Shape and complexity of a Signature: from its raw set, else from its normalized set. The stored
 * complexity is used unless it is UNKNOWN. Throws IllegalArgumentException when neither set has
 * x / y samples. */
static int signature_shape(JNIEnv *env, jobject sig, float *shape, int *cplx)
{
    FSet raw, norm;
    int tag = CX_UNKNOWN, computed = CX_UNKNOWN, r = -1;
    if (read_signature(env, sig, &raw, &norm, &tag) == 0) {
        r = analyse(env, set_len(&raw) >= 0 ? &raw : &norm, NULL, &computed, shape);
        if (r == -1) throw_new(env, "java/lang/IllegalArgumentException", "Signature has no x / y samples");
    }
    free_set(&raw);
    free_set(&norm);
    if (cplx) *cplx = (tag >= CX_INSUFFICIENT && tag <= CX_HIGH) ? tag : computed;
    return r;
}

/* ------------------------------------------------------------------ byte format */

typedef struct { unsigned char *p; size_t len, cap; int bad; } Buf;
typedef struct { const unsigned char *p; size_t len, pos; int bad; } Rd;

static void put(Buf *b, const void *src, size_t n)
{
    if (b->bad) return;
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap * 2 : 256;
        while (cap < b->len + n) cap *= 2;
        unsigned char *q = realloc(b->p, cap);
        if (!q) { b->bad = 1; return; }
        b->p = q;
        b->cap = cap;
    }
    memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void put_u32(Buf *b, uint32_t v)
{
    unsigned char c[4] = {(unsigned char)v, (unsigned char)(v >> 8), (unsigned char)(v >> 16), (unsigned char)(v >> 24)};
    put(b, c, 4);
}
static void put_i32(Buf *b, int v) { put_u32(b, (uint32_t)v); }
static void put_u8(Buf *b, int v) { unsigned char c = (unsigned char)v; put(b, &c, 1); }
static void put_f32(Buf *b, float f) { uint32_t u; memcpy(&u, &f, 4); put_u32(b, u); }

static uint32_t get_u32(Rd *r)
{
    if (r->bad || r->len - r->pos < 4) { r->bad = 1; return 0; }
    const unsigned char *c = r->p + r->pos;
    r->pos += 4;
    return (uint32_t)c[0] | (uint32_t)c[1] << 8 | (uint32_t)c[2] << 16 | (uint32_t)c[3] << 24;
}
static int get_i32(Rd *r) { return (int)(int32_t)get_u32(r); }
static float get_f32(Rd *r) { uint32_t u = get_u32(r); float f; memcpy(&f, &u, 4); return f; }
static int get_u8(Rd *r)
{
    if (r->bad || r->pos >= r->len) { r->bad = 1; return 0; }
    return r->p[r->pos++];
}

static void put_set(Buf *b, const FSet *s)
{
    put_u8(b, s->present);
    if (!s->present) return;
    for (int i = 0; i < NF; i++) {
        const Feat *f = &s->f[i];
        put_u8(b, f->present);
        if (!f->present) continue;
        put_u8(b, f->used);
        put_f32(b, f->min);
        put_f32(b, f->max);
        put_i32(b, f->n);
        for (int k = 0; k < f->n; k++) put_f32(b, f->v[k]);
    }
}

static int get_set(Rd *r, FSet *s)
{
    memset(s, 0, sizeof *s);
    s->present = get_u8(r);
    if (!s->present || r->bad) return r->bad ? -1 : 0;
    for (int i = 0; i < NF && !r->bad; i++) {
        Feat *f = &s->f[i];
        if (!(f->present = get_u8(r))) continue;
        f->used = get_u8(r) ? 1 : 0;
        f->min = get_f32(r);
        f->max = get_f32(r);
        f->n = get_i32(r);
        if (r->bad || f->n < -1 || (size_t)(f->n > 0 ? f->n : 0) > (r->len - r->pos) / 4) { r->bad = 1; break; }
        if (f->n < 0) continue;
        if (!(f->v = calloc((size_t)(f->n ? f->n : 1), sizeof(float)))) { r->bad = 1; break; }
        for (int k = 0; k < f->n; k++) f->v[k] = get_f32(r);
    }
    return r->bad ? -1 : 0;
}

static const char MAGIC_SIG[4] = {'S', 'I', 'G', '1'};
static const char MAGIC_RAW[4] = {'R', 'A', 'W', '1'};
static const char MAGIC_PRF[4] = {'P', 'R', 'F', '1'};

static int check_magic(Rd *r, const char *m)
{
    if (r->len < 4 || memcmp(r->p, m, 4) != 0) return -1;
    r->pos = 4;
    return 0;
}

static jbyteArray finish_buf(JNIEnv *env, Buf *b)
{
    jbyteArray a = NULL;
    if (b->bad) throw_new(env, "java/lang/OutOfMemoryError", "stand-in engine: out of memory");
    else a = bytes_to_java(env, b->p, b->len);
    free(b->p);
    return a;
}

/* ------------------------------------------------------------------ profile template
 * "PRF1", i32 version(1), i32 total, i32 used, i32 quality tag (1..3), i32 points,
 * f32 spread (mean distance of the enrolled shapes to their mean), points * (f32 x, f32 y). */

typedef struct { int total, used, quality, npts; float spread; float shape[2 * NPTS]; } Tmpl;

static int parse_tmpl(const unsigned char *p, size_t n, Tmpl *t)
{
    Rd r = {p, n, 0, 0};
    if (!p || check_magic(&r, MAGIC_PRF)) return -1;
    if (get_i32(&r) != 1) return -1;
    t->total = get_i32(&r);
    t->used = get_i32(&r);
    t->quality = get_i32(&r);
    t->npts = get_i32(&r);
    t->spread = get_f32(&r);
    if (r.bad || t->npts != NPTS || n != r.pos + 8u * NPTS) return -1;
    for (int k = 0; k < 2 * NPTS; k++) t->shape[k] = get_f32(&r);
    return r.bad ? -1 : 0;
}

/* Builds a SignatureProfile (through its byte[] constructor) from `used` shapes. */
static jobject make_profile(JNIEnv *env, const float *shapes, int used, int total)
{
    float mean[2 * NPTS] = {0};
    for (int s = 0; s < used; s++)
        for (int k = 0; k < 2 * NPTS; k++) mean[k] += shapes[s * 2 * NPTS + k] / (float)used;
    double spread = 0;
    for (int s = 0; s < used; s++) spread += shape_distance(shapes + s * 2 * NPTS, mean) / used;
    int quality = (used >= 5 && spread < 0.05) ? 3 : (used >= 3 && spread < 0.10) ? 2 : 1;
    Buf b = {0};
    put(&b, MAGIC_PRF, 4);
    put_i32(&b, 1);
    put_i32(&b, total);
    put_i32(&b, used);
    put_i32(&b, quality);
    put_i32(&b, NPTS);
    put_f32(&b, (float)spread);
    for (int k = 0; k < 2 * NPTS; k++) put_f32(&b, mean[k]);
    jbyteArray data = finish_buf(env, &b);
    return data ? new_obj(env, C_PROFILE, "([B)V", data) : NULL;
}

/* ================================================================== GradiantSignature */

static int g_initialized = 0;

JNIEXPORT jboolean JNICALL
Java_org_talvador_biometrics_signature_GradiantSignature_nativeInitialize(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    if (!path) return JNI_FALSE;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    if (!dir) return JNI_FALSE;
    int ok = 1;
    for (size_t i = 0; ok && i < sizeof RESOURCE_FILES / sizeof RESOURCE_FILES[0]; i++) {
        char name[4096], line[128] = "";
        snprintf(name, sizeof name, "%s/%s", dir, RESOURCE_FILES[i]);
        FILE *f = fopen(name, "r");
        ok = f && fgets(line, sizeof line, f) && strncmp(line, RESOURCE_MARKER, strlen(RESOURCE_MARKER)) == 0;
        if (f) fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, dir);
    g_initialized = ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_org_talvador_biometrics_signature_GradiantSignature_nativeRelease(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_initialized = 0;
}

JNIEXPORT jboolean JNICALL
Java_org_talvador_biometrics_signature_GradiantSignature_nativeIsInitialized(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return g_initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_org_talvador_biometrics_signature_GradiantSignature_nativeVersion(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

/* ================================================================== SignaturePreprocessor */

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_preprocessor_SignaturePreprocessor_nativeGetSignatureFromRawSignature(JNIEnv *env, jclass cls, jobject rawSig)
{
    (void)cls;
    if (!rawSig) { throw_new(env, "java/lang/NullPointerException", "RawSignature must not be null"); return NULL; }
    jobject rawSet = get_obj(env, rawSig, "rawFeaturesSet", S_FSET);
    if ((*env)->ExceptionCheck(env)) return NULL;
    FSet raw, norm;
    int cplx = CX_UNKNOWN, r;
    jobject sig = NULL;
    if (read_set(env, rawSet, &raw) == 0) {
        r = analyse(env, &raw, &norm, &cplx, NULL);
        if (r == -1) throw_new(env, "java/lang/IllegalArgumentException", "RawSignature has no x / y samples");
        if (r == 0) {
            jobject normSet = make_set(env, &norm);
            if (normSet && (sig = new_obj(env, C_SIGNATURE, "()V")) != NULL &&
                (set_obj(env, sig, "rawFeaturesSet", S_FSET, rawSet) ||
                 set_obj(env, sig, "normFeaturesSet", S_FSET, normSet) ||
                 call_void_int(env, sig, "setSignatureComplexityByTag", cplx)))
                sig = NULL;
            free_set(&norm);
        }
    }
    free_set(&raw);
    return (*env)->ExceptionCheck(env) ? NULL : sig;
}

/* ================================================================== SignatureExtractor */

typedef struct {
    int started, requested, minComplexity, accepted, offered;
    float *shapes; /* requested * 2 * NPTS */
} Extractor;

static Extractor *handle(jlong h) { return (Extractor *)(intptr_t)h; }

static void extractor_reset(Extractor *x)
{
    free(x->shapes);
    memset(x, 0, sizeof *x);
}

JNIEXPORT jlong JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeCreateObject(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (jlong)(intptr_t)xalloc(env, sizeof(Extractor));
}

JNIEXPORT void JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeDestroyObject(JNIEnv *env, jclass cls, jlong h)
{
    (void)env; (void)cls;
    Extractor *x = handle(h);
    if (!x) return;
    extractor_reset(x);
    free(x);
}

JNIEXPORT jint JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeStartWithSettings(JNIEnv *env, jclass cls, jlong h, jobject settings)
{
    (void)cls;
    Extractor *x = handle(h);
    if (!x) return EX_NO_HANDLE;
    extractor_reset(x);
    if (!settings) return EX_BAD_SETTINGS;
    jfieldID fn = fid(env, settings, "numberOfSignatures", "I");
    if (!fn) return EX_BAD_SETTINGS;
    int requested = (*env)->GetIntField(env, settings, fn);
    jobject minC = get_obj(env, settings, "minimumSignatureComplexityRequired", "L" PKG "patterns/SignatureComplexity;");
    int minComplexity = -1;
    if ((*env)->ExceptionCheck(env) || !minC || call_int(env, minC, "ordinal", &minComplexity)) return EX_BAD_SETTINGS;
    if (requested < 1 || requested > MAX_REQUESTED || minComplexity < CX_INSUFFICIENT || minComplexity > CX_HIGH)
        return EX_BAD_SETTINGS;
    if (!(x->shapes = xalloc(env, sizeof(float) * 2 * NPTS * (size_t)requested))) return EX_BAD_SETTINGS;
    x->requested = requested;
    x->minComplexity = minComplexity;
    x->started = 1;
    return EX_OK;
}

JNIEXPORT void JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeFinish(JNIEnv *env, jclass cls, jlong h, jint error)
{
    (void)env; (void)cls; (void)error;
    if (handle(h)) extractor_reset(handle(h));
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeProcessSignature(JNIEnv *env, jclass cls, jlong h, jobject sig, jint error)
{
    (void)cls;
    Extractor *x = handle(h);
    int status = ST_UNKNOWN;
    if (x && x->started && error == EX_OK && sig) {
        float shape[2 * NPTS];
        int cplx;
        x->offered++;
        if (x->accepted >= x->requested) status = ST_ENOUGH;
        else if (signature_shape(env, sig, shape, &cplx)) return NULL;
        else if (cplx < x->minComplexity) status = ST_COMPLEXITY_DISCARDED;
        else {
            memcpy(x->shapes + (size_t)x->accepted * 2 * NPTS, shape, sizeof shape);
            x->accepted++;
            status = x->accepted == x->requested ? ST_FINISHED : ST_PROCESSED;
        }
    }
    jobject res = new_obj(env, C_EXRESULT, "()V");
    if (!res || call_void_int(env, res, "setSignatureExtractorStatusProcessByTag", status)) return NULL;
    jfieldID fr = fid(env, res, "numberRequestedSignatures", "I"), fp = fid(env, res, "numberProcessedSignatures", "I");
    if (!fr || !fp) return NULL;
    (*env)->SetIntField(env, res, fr, x ? x->requested : 0);
    (*env)->SetIntField(env, res, fp, x ? x->accepted : 0);
    return res;
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeGetSignatureProfile(JNIEnv *env, jclass cls, jlong h, jint error)
{
    (void)cls;
    Extractor *x = handle(h);
    char msg[128];
    if (!x || !x->started || error != EX_OK) {
        throw_new(env, "java/lang/IllegalStateException", "Signature extractor not started");
        return NULL;
    }
    if (x->accepted < x->requested) {
        snprintf(msg, sizeof msg, "Signature extraction not finished: %d of %d signatures", x->accepted, x->requested);
        throw_new(env, "java/lang/IllegalStateException", msg);
        return NULL;
    }
    return make_profile(env, x->shapes, x->accepted, x->offered);
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_extractor_SignatureExtractor_nativeExtractSignatureProfileFromSignaturesList(JNIEnv *env, jclass cls, jobjectArray list, jint minComplexity)
{
    (void)cls;
    if (!list) { throw_new(env, "java/lang/NullPointerException", "Signature list must not be null"); return NULL; }
    jsize n = (*env)->GetArrayLength(env, list);
    jclass sigCls = (*env)->FindClass(env, C_SIGNATURE);
    if (!sigCls) return NULL;
    float *shapes = xalloc(env, sizeof(float) * 2 * NPTS * (size_t)(n ? n : 1));
    if (!shapes) return NULL;
    int used = 0, total = 0;
    for (jsize i = 0; i < n; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, list, i);
        if (!s) continue;
        int cplx, r = 0;
        if ((*env)->IsInstanceOf(env, s, sigCls)) {
            total++;
            r = signature_shape(env, s, shapes + (size_t)used * 2 * NPTS, &cplx);
            if (r == 0 && cplx >= minComplexity) used++;
        }
        (*env)->DeleteLocalRef(env, s);
        if (r) { free(shapes); return NULL; }
    }
    jobject p = NULL;
    if (used == 0)
        throw_new(env, "java/lang/IllegalArgumentException", "No signature in the list reaches the minimum complexity");
    else
        p = make_profile(env, shapes, used, total);
    free(shapes);
    return p;
}

/* ================================================================== SignatureProfile */

JNIEXPORT void JNICALL
Java_org_talvador_biometrics_signature_profiles_SignatureProfile_nativeGetValuesFromSignatureData(JNIEnv *env, jclass cls, jobject thiz, jbyteArray data)
{
    (void)cls;
    if (!thiz) return;
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return;
    Tmpl t;
    int ok = parse_tmpl(p, n, &t) == 0;
    free(p);
    jfieldID fl = fid(env, thiz, "lengthSignatureData", "I"), ft = fid(env, thiz, "totalNumberOfSignatures", "I"),
             fu = fid(env, thiz, "signaturesUsedForModeling", "I");
    if (!fl || !ft || !fu) return;
    (*env)->SetIntField(env, thiz, fl, (jint)n);
    (*env)->SetIntField(env, thiz, ft, ok ? t.total : 0);
    (*env)->SetIntField(env, thiz, fu, ok ? t.used : 0);
    call_void_int(env, thiz, "setSignatureProfileQualityByTag", ok ? t.quality : -1);
}

/* ================================================================== SignatureMatcher */

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_matcher_SignatureMatcher_nativeMatch(JNIEnv *env, jclass cls, jobject profile, jobject sig)
{
    (void)cls;
    if (!profile || !sig) { throw_new(env, "java/lang/NullPointerException", "SignatureProfile and Signature must not be null"); return NULL; }
    jbyteArray data = (jbyteArray)get_obj(env, profile, "signatureData", "[B");
    if ((*env)->ExceptionCheck(env)) return NULL;
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Tmpl t;
    int ok = parse_tmpl(p, n, &t) == 0;
    free(p);
    float score = 0.0f, shape[2 * NPTS];
    int decision = DC_UNKNOWN;
    if (ok) {
        if (signature_shape(env, sig, shape, NULL)) return NULL;
        score = (float)(1.0 / (1.0 + 10.0 * shape_distance(shape, t.shape)));
        decision = score >= MATCH_THRESHOLD ? DC_GENUINE : score >= SUSPICIOUS_FLOOR ? DC_SUSPICIOUS : DC_IMPOSTOR;
    }
    jobject res = new_obj(env, C_MRESULT, "()V");
    if (!res || call_void_int(env, res, "setSignatureMatcherDecisionByTag", decision)) return NULL;
    jfieldID fs = fid(env, res, "score", "F"), ft = fid(env, res, "threshold", "F");
    if (!fs || !ft) return NULL;
    (*env)->SetFloatField(env, res, fs, score);
    (*env)->SetFloatField(env, res, ft, MATCH_THRESHOLD);
    return res;
}

/* ================================================================== GradiantSignatureUtils */

static jobject signature_from_sets(JNIEnv *env, const FSet *raw, const FSet *norm, int tag)
{
    jobject sig = new_obj(env, C_SIGNATURE, "()V");
    if (!sig) return NULL;
    jobject r = make_set(env, raw);
    if ((*env)->ExceptionCheck(env) || set_obj(env, sig, "rawFeaturesSet", S_FSET, r)) return NULL;
    jobject m = make_set(env, norm);
    if ((*env)->ExceptionCheck(env) || set_obj(env, sig, "normFeaturesSet", S_FSET, m)) return NULL;
    return call_void_int(env, sig, "setSignatureComplexityByTag", tag) ? NULL : sig;
}

static jobject raw_from_set(JNIEnv *env, const FSet *raw)
{
    jobject rs = new_obj(env, C_RAW, "()V");
    if (!rs) return NULL;
    jobject r = make_set(env, raw);
    if ((*env)->ExceptionCheck(env) || set_obj(env, rs, "rawFeaturesSet", S_FSET, r)) return NULL;
    return rs;
}

JNIEXPORT jbyteArray JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetDataFromSignature(JNIEnv *env, jclass cls, jobject sig)
{
    (void)cls;
    if (!sig) { throw_new(env, "java/lang/NullPointerException", "Signature must not be null"); return NULL; }
    FSet raw, norm;
    int tag = CX_UNKNOWN;
    jbyteArray out = NULL;
    if (read_signature(env, sig, &raw, &norm, &tag) == 0) {
        Buf b = {0};
        put(&b, MAGIC_SIG, 4);
        put_i32(&b, tag);
        put_set(&b, &raw);
        put_set(&b, &norm);
        out = finish_buf(env, &b);
    }
    free_set(&raw);
    free_set(&norm);
    return out;
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetSignatureFromData(JNIEnv *env, jclass cls, jbyteArray data)
{
    (void)cls;
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Rd r = {p, n, 0, 0};
    FSet raw = {0}, norm = {0};
    jobject sig = NULL;
    int tag = 0;
    if (p && check_magic(&r, MAGIC_SIG) == 0) tag = get_i32(&r);
    if (!p || r.pos != 8 || get_set(&r, &raw) || get_set(&r, &norm) || r.pos != n)
        throw_new(env, "java/lang/IllegalArgumentException", "Data is not a signature of this engine");
    else
        sig = signature_from_sets(env, &raw, &norm, tag);
    free_set(&raw);
    free_set(&norm);
    free(p);
    return sig;
}

JNIEXPORT jbyteArray JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetDataFromRawSignature(JNIEnv *env, jclass cls, jobject rawSig)
{
    (void)cls;
    if (!rawSig) { throw_new(env, "java/lang/NullPointerException", "RawSignature must not be null"); return NULL; }
    jobject rawSet = get_obj(env, rawSig, "rawFeaturesSet", S_FSET);
    if ((*env)->ExceptionCheck(env)) return NULL;
    FSet raw;
    jbyteArray out = NULL;
    if (read_set(env, rawSet, &raw) == 0) {
        Buf b = {0};
        put(&b, MAGIC_RAW, 4);
        put_set(&b, &raw);
        out = finish_buf(env, &b);
    }
    free_set(&raw);
    return out;
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetRawSignatureFromData(JNIEnv *env, jclass cls, jbyteArray data)
{
    (void)cls;
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Rd r = {p, n, 0, 0};
    FSet raw = {0};
    jobject rs = NULL;
    if (!p || check_magic(&r, MAGIC_RAW) || get_set(&r, &raw) || r.pos != n)
        throw_new(env, "java/lang/IllegalArgumentException", "Data is not a raw signature of this engine");
    else
        rs = raw_from_set(env, &raw);
    free_set(&raw);
    free(p);
    return rs;
}

JNIEXPORT jbyteArray JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetDataFromSignatureProfile(JNIEnv *env, jclass cls, jobject profile)
{
    (void)cls;
    if (!profile) { throw_new(env, "java/lang/NullPointerException", "SignatureProfile must not be null"); return NULL; }
    jbyteArray data = (jbyteArray)get_obj(env, profile, "signatureData", "[B");
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (!data) { throw_new(env, "java/lang/IllegalArgumentException", "SignatureProfile holds no data"); return NULL; }
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray out = bytes_to_java(env, p, n);
    free(p);
    return out;
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetSignatureProfileFromData(JNIEnv *env, jclass cls, jbyteArray data)
{
    (void)cls;
    size_t n;
    unsigned char *p = bytes_from_java(env, data, &n);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Tmpl t;
    jobject prof = NULL;
    if (parse_tmpl(p, n, &t))
        throw_new(env, "java/lang/IllegalArgumentException", "Data is not a signature profile of this engine");
    else {
        jbyteArray copy = bytes_to_java(env, p, n);
        if (copy) prof = new_obj(env, C_PROFILE, "([B)V", copy);
    }
    free(p);
    return prof;
}

/* Tiny reader for a flat JSON object with number arrays "x", "y", "t" and "p". */
static const char *skip_ws(const char *s)
{
    while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++;
    return s;
}

static int parse_number(const char **ps, double *out)
{
    const char *s = *ps;
    double v = 0, sign = 1;
    int digits = 0, ex = 0, exsign = 1;
    if (*s == '-' || *s == '+') { if (*s == '-') sign = -1; s++; }
    while (*s >= '0' && *s <= '9') { v = v * 10 + (*s++ - '0'); digits++; }
    if (*s == '.') {
        double scale = 0.1;
        for (s++; *s >= '0' && *s <= '9'; s++, scale /= 10) { v += (*s - '0') * scale; digits++; }
    }
    if (!digits) return -1;
    if (*s == 'e' || *s == 'E') {
        s++;
        if (*s == '-' || *s == '+') { if (*s == '-') exsign = -1; s++; }
        if (!(*s >= '0' && *s <= '9')) return -1;
        while (*s >= '0' && *s <= '9') { if (ex < 400) ex = ex * 10 + (*s - '0'); s++; }
    }
    *out = sign * v * pow(10.0, exsign * ex);
    *ps = s;
    return 0;
}

/* 0: key absent; 1: array read into f; -1: malformed. */
static int json_array(const char *js, const char *key, Feat *f)
{
    char pat[16];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    for (const char *k = strstr(js, pat); k; k = strstr(k + 1, pat)) {
        const char *s = skip_ws(k + strlen(pat));
        if (*s != ':') continue;
        s = skip_ws(s + 1);
        if (*s != '[') continue;
        s = skip_ws(s + 1);
        int n = 0, cap = 64;
        float *v = malloc(sizeof(float) * (size_t)cap);
        if (!v) return -1;
        if (*s != ']') {
            for (;;) {
                double d;
                if (parse_number(&s, &d)) { free(v); return -1; }
                if (n == cap) {
                    float *q = realloc(v, sizeof(float) * (size_t)(cap *= 2));
                    if (!q) { free(v); return -1; }
                    v = q;
                }
                v[n++] = (float)d;
                s = skip_ws(s);
                if (*s == ']') break;
                if (*s != ',') { free(v); return -1; }
                s = skip_ws(s + 1);
            }
        }
        float lo, r = range_of(v, n, &lo);
        f->present = 1;
        f->n = n;
        f->v = v;
        f->min = lo;
        f->max = lo + r;
        f->used = 1;
        return 1;
    }
    return 0;
}

JNIEXPORT jobject JNICALL
Java_org_talvador_biometrics_signature_utils_GradiantSignatureUtils_nativeGetRawSignatureFromJSON(JNIEnv *env, jclass cls, jstring json)
{
    (void)cls;
    if (!json) { throw_new(env, "java/lang/NullPointerException", "JSON must not be null"); return NULL; }
    const char *js = (*env)->GetStringUTFChars(env, json, NULL);
    if (!js) return NULL;
    FSet raw = {0};
    raw.present = 1;
    static const char *const keys[4] = {"t", "x", "y", "p"}; /* F_T, F_X, F_Y, F_P */
    int bad = 0;
    for (int i = 0; i < 4 && !bad; i++) bad = json_array(js, keys[i], &raw.f[i]) < 0;
    (*env)->ReleaseStringUTFChars(env, json, js);
    jobject rs = NULL;
    if (bad || !raw.f[F_X].present || !raw.f[F_Y].present)
        throw_new(env, "java/lang/IllegalArgumentException", "JSON needs number arrays \"x\" and \"y\" (\"t\", \"p\" optional)");
    else {
        for (int i = F_AZ; i <= F_EL; i++) { raw.f[i].present = 1; raw.f[i].n = -1; raw.f[i].min = raw.f[i].max = -1.0f; }
        rs = raw_from_set(env, &raw);
    }
    free_set(&raw);
    return rs;
}

/* ================================================================== LicenseManagerCore
 * The SDK licence stays in force: nothing here grants one. Requests are plain JSON built from
 * non-cryptographic hashes. */

static struct { int ready; char pkg[256]; char id[17]; char inst[17]; unsigned counter; } g_lic;

static uint64_t fnv1a(const char *a, const char *b)
{
    uint64_t h = 1469598103934665603ULL;
    for (const char *s = a; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    for (const char *s = b; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
    return h;
}

static void lic_setup(const char *pkg)
{
    char n[32];
    snprintf(g_lic.pkg, sizeof g_lic.pkg, "%s", pkg);
    snprintf(g_lic.id, sizeof g_lic.id, "%016llx", (unsigned long long)fnv1a("id:", g_lic.pkg));
    snprintf(n, sizeof n, ":%u", ++g_lic.counter);
    snprintf(g_lic.inst, sizeof g_lic.inst, "%016llx", (unsigned long long)fnv1a(g_lic.id, n));
    g_lic.ready = 1;
}

static void lic_ensure(void)
{
    if (!g_lic.ready) lic_setup("unknown");
}

/* JSON string literal (ASCII only, \u escapes) of a Java string; NULL becomes "". */
static char *json_quote(JNIEnv *env, jstring s)
{
    jsize n = s ? (*env)->GetStringLength(env, s) : 0;
    jchar *c = xalloc(env, sizeof(jchar) * (size_t)n);
    char *o = c ? xalloc(env, 6 * (size_t)n + 3) : NULL;
    if (!o) { free(c); return NULL; }
    if (n) (*env)->GetStringRegion(env, s, 0, n, c);
    char *q = o;
    *q++ = '"';
    for (jsize i = 0; i < n; i++) {
        if (c[i] == '"' || c[i] == '\\') { *q++ = '\\'; *q++ = (char)c[i]; }
        else if (c[i] < 0x20 || c[i] > 0x7e) q += sprintf(q, "\\u%04x", (unsigned)c[i]);
        else *q++ = (char)c[i];
    }
    *q++ = '"';
    *q = 0;
    free(c);
    return o;
}

JNIEXPORT void JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGetInstance(JNIEnv *env, jclass cls, jobject context)
{
    (void)cls;
    char pkg[256] = "unknown";
    if (context) {
        jclass c = (*env)->GetObjectClass(env, context);
        jmethodID m = (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;");
        jstring s = m ? (jstring)(*env)->CallObjectMethod(env, context, m) : NULL;
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        else if (s) {
            const char *u = (*env)->GetStringUTFChars(env, s, NULL);
            if (u) { snprintf(pkg, sizeof pkg, "%s", u); (*env)->ReleaseStringUTFChars(env, s, u); }
        }
    }
    lic_setup(pkg);
}

JNIEXPORT void JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeRemoveInstance(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_lic.ready = 0;
}

JNIEXPORT jstring JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGenerateTokenRequest(JNIEnv *env, jclass cls)
{
    (void)cls;
    lic_ensure();
    jstring p = (*env)->NewStringUTF(env, g_lic.pkg);
    char *qp = p ? json_quote(env, p) : NULL;
    if (!qp) return NULL;
    size_t len = strlen(qp) + 160;
    char *o = xalloc(env, len);
    jstring r = NULL;
    if (o) {
        snprintf(o, len, "{\"request\":\"token\",\"idHash\":\"%s\",\"instanceHash\":\"%s\",\"package\":%s}", g_lic.id, g_lic.inst, qp);
        r = (*env)->NewStringUTF(env, o);
    }
    free(o);
    free(qp);
    return r;
}

JNIEXPORT jstring JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGenerateActivationRequest(JNIEnv *env, jclass cls, jstring token, jstring challenge, jstring info)
{
    (void)cls;
    lic_ensure();
    char *qt = json_quote(env, token), *qc = qt ? json_quote(env, challenge) : NULL, *qi = qc ? json_quote(env, info) : NULL;
    jstring r = NULL;
    if (qi) {
        size_t len = strlen(qt) + strlen(qc) + strlen(qi) + 200;
        char *o = xalloc(env, len);
        if (o) {
            snprintf(o, len, "{\"request\":\"activation\",\"idHash\":\"%s\",\"instanceHash\":\"%s\",\"token\":%s,\"challenge\":%s,\"additionalInfo\":%s}",
                     g_lic.id, g_lic.inst, qt, qc, qi);
            r = (*env)->NewStringUTF(env, o);
        }
        free(o);
    }
    free(qt);
    free(qc);
    free(qi);
    return r;
}

/* Never OK / OK_STORE: the stand-in cannot verify a licence, so every answer is refused. */
JNIEXPORT jobject JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeCheckActivation(JNIEnv *env, jclass cls, jstring request)
{
    (void)cls;
    const char *name = (request && (*env)->GetStringLength(env, request) > 0) ? "INVALID_SIGNATURE" : "ERROR";
    jclass c = (*env)->FindClass(env, C_ACTRESULT);
    if (!c) return NULL;
    jfieldID f = (*env)->GetStaticFieldID(env, c, name, "L" C_ACTRESULT ";");
    return f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
}

JNIEXPORT jstring JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGetIdHash(JNIEnv *env, jclass cls)
{
    (void)cls;
    lic_ensure();
    return (*env)->NewStringUTF(env, g_lic.id);
}

JNIEXPORT jstring JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGetInstanceHash(JNIEnv *env, jclass cls)
{
    (void)cls;
    lic_ensure();
    return (*env)->NewStringUTF(env, g_lic.inst);
}

/* Licence server URL: system property, then environment variable, then a local default.
 * Trailing slashes are dropped, since the Java side appends "/" + path. */
JNIEXPORT jstring JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeGetUrl(JNIEnv *env, jclass cls)
{
    (void)cls;
    char url[2048] = "";
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = gp ? (*env)->NewStringUTF(env, LICENSE_URL_PROPERTY) : NULL;
    jstring v = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); v = NULL; }
    if (v) {
        const char *u = (*env)->GetStringUTFChars(env, v, NULL);
        if (u) { snprintf(url, sizeof url, "%s", u); (*env)->ReleaseStringUTFChars(env, v, u); }
    }
    if (!url[0] && getenv(LICENSE_URL_ENV)) snprintf(url, sizeof url, "%s", getenv(LICENSE_URL_ENV));
    if (!url[0]) snprintf(url, sizeof url, "%s", LICENSE_URL_DEFAULT);
    for (size_t n = strlen(url); n > 0 && url[n - 1] == '/'; n--) url[n - 1] = 0;
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jboolean JNICALL
Java_org_talvador_licensemanager_signature_LicenseManagerCore_nativeHasValidLicense(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return JNI_FALSE;
}
