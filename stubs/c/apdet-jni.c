/*
 * Stand-in for the native library "apdet-jni" behind com.pelnetra.apdet.ApdetAlgorithm
 * (breathing disturbance from RR intervals). Only nativeCalculateApdet, the one native called.
 *
 * Rules
 * - Input: flat pairs [time s, RR ms, time s, RR ms, ...] as FileUtil.getRRIResult reads
 *   <name>_rri.csv; an odd last value is ignored.
 * - Errors, raised through new Apdet(code), whose constructor throws ApdetException:
 *   3 HT_INSUFFICIENT_DATA        fewer than 20 pairs;
 *   6 NO_TIME_DATA_FOR_DETRUNS    a time not above the one before it;
 *   4 HTNEDFILT_INSUFFICIENT_DATA fewer than 20 RR left within 250..2000 ms.
 * - The kept RR are smoothed by a trailing mean of 5 (which hides breath-by-breath sinus
 *   arrhythmia) and cut into back-to-back windows of 20 smoothed values (a short tail is left).
 *   A window's swing is (max - min) / mean; a swing above 0.1 is the cyclic heart-rate change
 *   that comes with disturbed breathing.
 * - Result: new Apdet(intervals = each window's swing, sum = windows above 0.1,
 *   total = number of windows), so sum / total is the share of disturbed windows.
 */
#include <jni.h>
#include <stdlib.h>

#define HWIN 20
#define SMOOTH 5

static jobject fail(JNIEnv *env, jclass cls, int code) {
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
	if (ctor) (*env)->NewObject(env, cls, ctor, code);   /* throws ApdetException(code) */
	return NULL;
}

JNIEXPORT jobject JNICALL Java_com_pelnetra_apdet_ApdetAlgorithm_nativeCalculateApdet(JNIEnv *env,
		jclass c, jdoubleArray data) {
	jclass cls = (*env)->FindClass(env, "com/pelnetra/apdet/Apdet");
	jsize len = (*env)->GetArrayLength(env, data), pairs = len / 2, i, n = 0;
	jdouble *v;
	double *rr, *sm;
	int windows, sum = 0, w;
	jdoubleArray swings;
	jmethodID ctor;
	jobject ret = NULL;
	if (!cls) return NULL;
	if (pairs < HWIN) return fail(env, cls, 3);
	v = (*env)->GetDoubleArrayElements(env, data, NULL);
	rr = malloc(pairs * sizeof(double));
	sm = malloc(pairs * sizeof(double));
	if (!v || !rr || !sm) goto out;
	for (i = 1; i < pairs; i++) {
		if (!(v[2 * i] > v[2 * i - 2])) {
			fail(env, cls, 6);
			goto out;
		}
	}
	for (i = 0; i < pairs; i++)
		if (v[2 * i + 1] >= 250 && v[2 * i + 1] <= 2000) rr[n++] = v[2 * i + 1];
	if (n < HWIN) {
		fail(env, cls, 4);
		goto out;
	}
	for (i = 0; i < n; i++) {
		double s = 0;
		int k, from = i < SMOOTH - 1 ? 0 : i - SMOOTH + 1;
		for (k = from; k <= i; k++) s += rr[k];
		sm[i] = s / (i - from + 1);
	}
	windows = n / HWIN;
	swings = (*env)->NewDoubleArray(env, windows);
	if (!swings) goto out;
	for (w = 0; w < windows; w++) {
		double lo = sm[w * HWIN], hi = lo, mean = 0, sw;
		for (i = w * HWIN; i < (w + 1) * HWIN; i++) {
			if (sm[i] < lo) lo = sm[i];
			if (sm[i] > hi) hi = sm[i];
			mean += sm[i] / HWIN;
		}
		sw = (hi - lo) / mean;
		if (sw > 0.1) sum++;
		(*env)->SetDoubleArrayRegion(env, swings, w, 1, &sw);
	}
	ctor = (*env)->GetMethodID(env, cls, "<init>", "([DID)V");
	if (ctor) ret = (*env)->NewObject(env, cls, ctor, swings, sum, (jdouble) windows);
out:
	if (v) (*env)->ReleaseDoubleArrayElements(env, data, v, JNI_ABORT);
	free(rr);
	free(sm);
	return ret;
}
