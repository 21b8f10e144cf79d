/*
 * Stand-in for the native library "sleepalgo-jni" behind com.pelnetra.sleep.SleepAlgorithm.
 * Only the natives the app calls: nativeInit, nativeSetFileName, nativePushNewDataAndCalculate,
 * nativePushNewSleepDataAndCalculate, releaseNative.
 *
 * Rules
 * - Input: ECG after SleepAlgorithm.ecgTransform (1 unit = 800 counts), at freq Hz.
 * - R peaks: 30 ms moving average y, slope f = |y[n] - y[n-40 ms]|. The first 2 s only learn
 *   the peak slope. A beat starts where f passes max(0.5 * peak slope, 0.02) outside the 250 ms
 *   refractory time; the beat's time is the highest y in the next 100 ms, and the peak slope
 *   moves 1/8 towards the beat's slope. With no beat for 2 s the peak slope is cut to 0.6.
 * - RR intervals outside 250..2000 ms are dropped. A push returns a TimedBeat for the last
 *   beat in it that closes a kept RR interval, else null:
 *   hr = 60000 / mean of the last 8 RR (ms); over the last 30 s of RR (at least 10 intervals,
 *   else calm = -1, isAF = 0): RMSSD (ms) and v = RMSSD / mean RR;
 *   calm = -30 + 130 * clamp((RMSSD - 10) / 90, 0, 1);
 *   isAF = 1 when v > 0.15 and over 60 % of successive differences exceed 50 ms, else 0;
 *   Lp = last RR (s), Lt = mean RR of those 30 s (s) (or of the last 8 while fewer);
 *   timeBeat = beat time (s), timeSlpst/slpst = start time (s) and stage of the last closed
 *   epoch ("?" and 0 before the first).
 * - Sleep stage per 30-s epoch (counted from nativeInit, or from nativeSetFileName):
 *   fewer than 10 RR in the epoch gives "?" and hr N/A. Epochs are W until sleep onset, the
 *   first epoch whose mean HR is at least 5 bpm below the first valid epoch's. From onset on,
 *   with d = mean HR - lowest epoch mean HR so far and v = RMSSD / mean RR of the epoch:
 *   W if d >= 10; R if d >= 5 and v >= 0.05; 1 if d >= 5; 2 if d >= 2 or v >= 0.05;
 *   3 if v >= 0.025; else 4.
 * - accMag and isEchg are accepted and not used by these rules. A push with a released handle
 *   throws SleepAlgorithmBreakException.
 * - With a file name set, times count from that call, and these files in <dir> are written
 *   as data comes (each line flushed; numbers always with a '.' decimal point):
 *   <name>_rri.csv        "<beat time s, 3 decimals> <RR ms, integer>" per kept RR, no header
 *   <name>_heartrate.csv  "<hr bpm, 1 decimal>" per kept RR, no header
 *   <name>_sleep.csv      header "time,slpst,hr", then per 30-s epoch
 *                         "<epoch start s>,<W|R|1|2|3|4|?>,<mean hr, 1 decimal | N/A>"
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXRR 512

typedef struct State {
	struct State *next;
	double fs;
	int ma_len, lag, refr, search, learn, quiet, started, has_beat, searching;
	float *ma, *ys;              /* ring buffers: raw x for the average, y for the slope */
	double ma_sum;
	long n;                      /* samples since the clock start */
	long k;                      /* samples ever, for the rings */
	double peak;
	long last_event, last_beat, search_end, cand;
	double cand_y, cand_f;
	double rr[MAXRR], rt[MAXRR]; /* kept RR (ms) and their beat times (s) */
	int nrr;
	/* epochs */
	long epoch_len, epoch_start;
	double ep_rr[256];
	int ep_n;
	double wake_ref, low_hr;
	int asleep;
	char stage;
	double stage_time;
	FILE *f_rri, *f_hr, *f_sleep;
} State;

static State *live;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* writes v with the given decimals, locale-free */
static void put_num(FILE *f, double v, int dec) {
	long scale = dec == 3 ? 1000 : dec == 1 ? 10 : 1;
	long q = (long) (v * scale + (v >= 0 ? 0.5 : -0.5));
	if (q < 0) { fputc('-', f); q = -q; }
	if (dec == 0) fprintf(f, "%ld", q);
	else fprintf(f, "%ld.%0*ld", q / scale, dec, q % scale);
}

static State *find(jlong ptr) {
	State *s;
	for (s = live; s; s = s->next)
		if ((jlong) (intptr_t) s == ptr) return s;
	return NULL;
}

/* RMSSD (ms), mean and share of successive differences over 50 ms of a[0..n) */
static void rr_stats(const double *a, int n, double *mean, double *rmssd, double *nn50) {
	double sum = 0, sq = 0;
	int i, big = 0;
	for (i = 0; i < n; i++) sum += a[i];
	for (i = 1; i < n; i++) {
		double d = a[i] - a[i - 1];
		sq += d * d;
		if (d > 50 || d < -50) big++;
	}
	*mean = n ? sum / n : 0;
	*rmssd = n > 1 ? sqrt(sq / (n - 1)) : 0;
	*nn50 = n > 1 ? (double) big / (n - 1) : 0;
}

static void close_epoch(State *s) {
	double t = (double) s->epoch_start / s->fs, mean, rmssd, nn50, hr = 0, v;
	char st = '?';
	if (s->ep_n >= 10) {
		rr_stats(s->ep_rr, s->ep_n, &mean, &rmssd, &nn50);
		hr = 60000.0 / mean;
		v = rmssd / mean;
		if (s->wake_ref == 0) s->wake_ref = hr;
		if (!s->asleep && hr <= s->wake_ref - 5) s->asleep = 1;
		if (s->low_hr == 0 || hr < s->low_hr) s->low_hr = hr;
		if (!s->asleep) st = 'W';
		else {
			double d = hr - s->low_hr;
			st = d >= 10 ? 'W' : d >= 5 ? (v >= 0.05 ? 'R' : '1') : (d >= 2 || v >= 0.05) ? '2' : v >= 0.025 ? '3' : '4';
		}
	}
	s->stage = st;
	s->stage_time = t;
	if (s->f_sleep) {
		put_num(s->f_sleep, t, 0);
		fprintf(s->f_sleep, ",%c,", st);
		if (st == '?') fputs("N/A", s->f_sleep); else put_num(s->f_sleep, hr, 1);
		fputc('\n', s->f_sleep);
		fflush(s->f_sleep);
	}
	s->ep_n = 0;
	s->epoch_start += s->epoch_len;
}

/* a beat at sample b; returns 1 when it closed a kept RR interval */
static int on_beat(State *s, long b) {
	double ms = s->has_beat ? (b - s->last_beat) * 1000.0 / s->fs : 0;
	double t = (double) b / s->fs;
	s->last_beat = b;
	s->has_beat = 1;
	if (ms < 250 || ms > 2000 || b < 0) return 0;   /* b < 0: before the clock start */
	if (s->nrr == MAXRR) {
		memmove(s->rr, s->rr + 1, (MAXRR - 1) * sizeof(double));
		memmove(s->rt, s->rt + 1, (MAXRR - 1) * sizeof(double));
		s->nrr--;
	}
	s->rr[s->nrr] = ms;
	s->rt[s->nrr++] = t;
	if (s->ep_n < 256) s->ep_rr[s->ep_n++] = ms;
	if (s->f_rri) {
		put_num(s->f_rri, t, 3);
		fputc(' ', s->f_rri);
		put_num(s->f_rri, ms, 0);
		fputc('\n', s->f_rri);
		fflush(s->f_rri);
	}
	if (s->f_hr) {
		int k = s->nrr < 8 ? s->nrr : 8, i;
		double sum = 0;
		for (i = s->nrr - k; i < s->nrr; i++) sum += s->rr[i];
		put_num(s->f_hr, 60000.0 * k / sum, 1);
		fputc('\n', s->f_hr);
		fflush(s->f_hr);
	}
	return 1;
}

/* runs the detector over one sample; returns 1 when a kept RR interval closed */
static int step(State *s, float x) {
	int got = 0;
	long n = s->n;
	double y, f;
	if (!s->started) {   /* the averages start from the first sample, not from 0 */
		int i;
		for (i = 0; i < s->ma_len; i++) s->ma[i] = x;
		for (i = 0; i <= s->lag; i++) s->ys[i] = x;
		s->ma_sum = (double) x * s->ma_len;
		s->started = 1;
	}
	s->ma_sum += x - s->ma[s->k % s->ma_len];
	s->ma[s->k % s->ma_len] = x;
	y = s->ma_sum / s->ma_len;
	f = y - s->ys[(s->k + 1) % (s->lag + 1)];   /* y of lag samples ago */
	if (f < 0) f = -f;
	s->ys[s->k++ % (s->lag + 1)] = (float) y;

	if (n < s->learn) {
		if (f > s->peak) s->peak = f;
		if (n == s->learn - 1) s->last_event = n;
	} else if (s->searching) {
		if (y > s->cand_y) { s->cand_y = y; s->cand = n; }
		if (f > s->cand_f) s->cand_f = f;
		if (n >= s->search_end) {
			got = on_beat(s, s->cand);
			s->peak += (s->cand_f - s->peak) / 8;
			s->last_event = s->cand;
			s->searching = 0;
		}
	} else {
		double thr = 0.5 * s->peak;
		if (thr < 0.02) thr = 0.02;
		if (f > thr && (!s->has_beat || n - s->last_beat > s->refr)) {
			s->searching = 1;
			s->cand = n;
			s->cand_y = y;
			s->cand_f = f;
			s->search_end = n + s->search;
		} else if (n - s->last_event > s->quiet) {
			s->peak *= 0.6;
			s->last_event = n;
		}
	}
	s->n++;
	if (s->n - s->epoch_start >= s->epoch_len) close_epoch(s);
	return got;
}

static jobject make_beat(JNIEnv *env, State *s) {
	double mean8 = 0, mean, rmssd, nn50, calm = -1, af = 0, lt;
	int k = s->nrr < 8 ? s->nrr : 8, i, from = s->nrr;
	double tnow = s->rt[s->nrr - 1];
	jclass cls;
	jmethodID ctor;
	jbyteArray st;
	jbyte b = (jbyte) s->stage;
	for (i = s->nrr - k; i < s->nrr; i++) mean8 += s->rr[i];
	mean8 /= k;
	lt = mean8;
	while (from > 0 && tnow - s->rt[from - 1] < 30.0) from--;
	if (s->nrr - from >= 10) {
		rr_stats(s->rr + from, s->nrr - from, &mean, &rmssd, &nn50);
		calm = (rmssd - 10) / 90;
		calm = -30 + 130 * (calm < 0 ? 0 : calm > 1 ? 1 : calm);
		af = (rmssd / mean > 0.15 && nn50 > 0.6) ? 1 : 0;
		lt = mean;
	}
	cls = (*env)->FindClass(env, "com/pelnetra/sleep/TimedBeat");
	if (!cls) return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "(DD[BDDDDD)V");
	st = (*env)->NewByteArray(env, 1);
	if (!ctor || !st) return NULL;
	(*env)->SetByteArrayRegion(env, st, 0, 1, &b);
	return (*env)->NewObject(env, cls, ctor, tnow, s->stage_time, st, 60000.0 / mean8,
			s->rr[s->nrr - 1] / 1000.0, lt / 1000.0, af, calm);
}

static jobject push(JNIEnv *env, jlong ptr, jfloatArray data, jint size) {
	State *s;
	jobject ret = NULL;
	pthread_mutex_lock(&lock);
	s = find(ptr);
	if (!s) {
		jclass ex = (*env)->FindClass(env, "com/pelnetra/sleep/SleepAlgorithmBreakException");
		if (ex) (*env)->ThrowNew(env, ex, "SleepAlgorithm released");
	} else if (data) {
		jsize len = (*env)->GetArrayLength(env, data), i;
		jfloat *v = (*env)->GetFloatArrayElements(env, data, NULL);
		int got = 0;
		if (size < len) len = size < 0 ? 0 : size;
		for (i = 0; i < len && v; i++) got |= step(s, v[i]);
		if (v) (*env)->ReleaseFloatArrayElements(env, data, v, JNI_ABORT);
		if (got) ret = make_beat(env, s);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

static void close_files(State *s) {
	if (s->f_rri) fclose(s->f_rri);
	if (s->f_hr) fclose(s->f_hr);
	if (s->f_sleep) fclose(s->f_sleep);
	s->f_rri = s->f_hr = s->f_sleep = NULL;
}

JNIEXPORT jlong JNICALL Java_com_pelnetra_sleep_SleepAlgorithm_nativeInit(JNIEnv *env, jclass c,
		jdouble freq, jboolean isEchg) {
	State *s = calloc(1, sizeof(State));
	if (!s) return 0;
	s->fs = freq > 0 ? freq : 250;
	s->ma_len = (int) (0.03 * s->fs + 0.5);
	s->lag = (int) (0.04 * s->fs + 0.5);
	if (s->ma_len < 1) s->ma_len = 1;
	if (s->lag < 1) s->lag = 1;
	s->refr = (int) (0.25 * s->fs);
	s->search = (int) (0.1 * s->fs);
	s->learn = (int) (2 * s->fs);
	s->quiet = (int) (2 * s->fs);
	s->epoch_len = (long) (30 * s->fs);
	s->ma = calloc(s->ma_len, sizeof(float));
	s->ys = calloc(s->lag + 1, sizeof(float));
	if (!s->ma || !s->ys) {
		free(s->ma);
		free(s->ys);
		free(s);
		return 0;
	}
	s->stage = '?';
	pthread_mutex_lock(&lock);
	s->next = live;
	live = s;
	pthread_mutex_unlock(&lock);
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_pelnetra_sleep_SleepAlgorithm_nativeSetFileName(JNIEnv *env, jclass c,
		jlong ptr, jstring dir, jstring name) {
	State *s;
	const char *d, *nm;
	char path[4096];
	if (!dir || !name) return;
	pthread_mutex_lock(&lock);
	s = find(ptr);
	d = (*env)->GetStringUTFChars(env, dir, NULL);
	nm = (*env)->GetStringUTFChars(env, name, NULL);
	if (s && d && nm) {
		close_files(s);
		snprintf(path, sizeof path, "%s/%s_rri.csv", d, nm);
		s->f_rri = fopen(path, "w");
		snprintf(path, sizeof path, "%s/%s_heartrate.csv", d, nm);
		s->f_hr = fopen(path, "w");
		snprintf(path, sizeof path, "%s/%s_sleep.csv", d, nm);
		s->f_sleep = fopen(path, "w");
		if (s->f_sleep) {
			fputs("time,slpst,hr\n", s->f_sleep);
			fflush(s->f_sleep);
		}
		/* the recording's clock starts here */
		s->last_beat -= s->n;
		s->cand -= s->n;
		s->search_end -= s->n;
		s->last_event -= s->n;
		s->learn -= s->n;
		s->n = 0;
		s->epoch_start = 0;
		s->ep_n = 0;
		s->nrr = 0;
		s->wake_ref = s->low_hr = s->stage_time = 0;
		s->asleep = 0;
		s->stage = '?';
	}
	if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
	if (nm) (*env)->ReleaseStringUTFChars(env, name, nm);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_com_pelnetra_sleep_SleepAlgorithm_nativePushNewDataAndCalculate(JNIEnv *env,
		jclass c, jlong ptr, jfloatArray data, jint size, jdouble accMag) {
	return push(env, ptr, data, size);
}

JNIEXPORT jobject JNICALL Java_com_pelnetra_sleep_SleepAlgorithm_nativePushNewSleepDataAndCalculate(JNIEnv *env,
		jclass c, jlong ptr, jfloatArray data, jint size) {
	return push(env, ptr, data, size);
}

JNIEXPORT void JNICALL Java_com_pelnetra_sleep_SleepAlgorithm_releaseNative(JNIEnv *env, jclass c, jlong ptr) {
	State **p;
	pthread_mutex_lock(&lock);
	for (p = &live; *p; p = &(*p)->next) {
		if ((jlong) (intptr_t) *p == ptr) {
			State *s = *p;
			*p = s->next;
			close_files(s);
			free(s->ma);
			free(s->ys);
			free(s);
			break;
		}
	}
	pthread_mutex_unlock(&lock);
}
