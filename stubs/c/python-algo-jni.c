/*
 * Stand-in for the native library "python-algo-jni" behind
 * com.pelnetra.calmnessscore.CalmnessScoreAlgorithm. Only the natives called: nativeInit and
 * nativePushRRI.
 *
 * Rules
 * - RR intervals arrive in ms (as <name>_rri.csv holds them); values outside 250..2000 ms are
 *   skipped. Each kept RR ends at the running sum of the kept RR.
 * - window and interval count samples at samplingFrequency (defaults 30000 and 2500 at 250 Hz:
 *   a 120 s window every 10 s). A score is due when the running time first reaches the window,
 *   then each interval after that.
 * - Score: RMSSD (ms) of the RR ending within the last window, mapped linearly from 10..100 ms
 *   onto calmnessMin..calmnessMax and clamped: calm = min + (max - min) * clamp((RMSSD-10)/90).
 * - nativePushRRI keeps the RR across calls (one state per nativeInit) and returns the scores
 *   that fell due during this call, oldest first (an empty array when none did).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	double *rr, *end;   /* kept RR (ms) and the running time (ms) where each ends */
	int n, cap;
	double time, next;  /* running time; when the next score is due (0: not set) */
} Calm;

static double score(Calm *s, double win, double lo, double hi) {
	double sq = 0, c;
	int i, m = 0, drop = 0;
	while (drop < s->n - 1 && s->end[drop + 1] <= s->time - win) drop++;   /* out of reach */
	if (drop) {
		s->n -= drop;
		memmove(s->rr, s->rr + drop, s->n * sizeof(double));
		memmove(s->end, s->end + drop, s->n * sizeof(double));
	}
	for (i = 1; i < s->n; i++) {
		if (s->end[i - 1] <= s->time - win) continue;   /* both RR must lie in the window */
		sq += (s->rr[i] - s->rr[i - 1]) * (s->rr[i] - s->rr[i - 1]);
		m++;
	}
	c = ((m ? sqrt(sq / m) : 0) - 10) / 90;
	return lo + (hi - lo) * (c < 0 ? 0 : c > 1 ? 1 : c);
}

JNIEXPORT jlong JNICALL Java_com_pelnetra_calmnessscore_CalmnessScoreAlgorithm_nativeInit(JNIEnv *env, jclass c) {
	return (jlong) (intptr_t) calloc(1, sizeof(Calm));
}

JNIEXPORT jdoubleArray JNICALL Java_com_pelnetra_calmnessscore_CalmnessScoreAlgorithm_nativePushRRI(JNIEnv *env,
		jclass c, jlong ptr, jdoubleArray rris, jint window, jint interval, jdouble fs, jdouble lo, jdouble hi) {
	Calm *s = (Calm *) (intptr_t) ptr;
	jsize len = rris ? (*env)->GetArrayLength(env, rris) : 0, i;
	jdouble *v;
	double win, step, *out = NULL;
	int nout = 0, cap = 0;
	jdoubleArray ret;
	if (!s || fs <= 0 || window <= 0 || interval <= 0) return (*env)->NewDoubleArray(env, 0);
	win = window * 1000.0 / fs;
	step = interval * 1000.0 / fs;
	v = len ? (*env)->GetDoubleArrayElements(env, rris, NULL) : NULL;
	for (i = 0; i < len && v; i++) {
		if (v[i] < 250 || v[i] > 2000) continue;
		if (s->n == s->cap) {
			s->cap = s->cap ? 2 * s->cap : 256;
			s->rr = realloc(s->rr, s->cap * sizeof(double));
			s->end = realloc(s->end, s->cap * sizeof(double));
			if (!s->rr || !s->end) { s->n = s->cap = 0; break; }
		}
		s->time += v[i];
		s->rr[s->n] = v[i];
		s->end[s->n++] = s->time;
		if (s->next == 0) s->next = win;
		while (s->time >= s->next) {   /* one score per due point, even when a long RR passes several */
			if (nout == cap) {
				cap = cap ? 2 * cap : 16;
				out = realloc(out, cap * sizeof(double));
				if (!out) { nout = cap = 0; break; }
			}
			out[nout++] = score(s, win, lo, hi);
			s->next += step;
		}
	}
	if (v) (*env)->ReleaseDoubleArrayElements(env, rris, v, JNI_ABORT);
	ret = (*env)->NewDoubleArray(env, nout);
	if (ret && nout) (*env)->SetDoubleArrayRegion(env, ret, 0, nout, out);
	free(out);
	return ret;
}
