/*
 * Stand-in for the vendor's native sync engine (libisync4j) behind the
 * com.ibm.mobileservices.isync.db2e.jni classes: plain in-memory behaviour,
 * no network and no database.
 *
 * It carries the 27 natives of that front: the provider, services, config stores,
 * subscription sets and sync drivers. Handles come from counters (0 is failure) and
 * are never reused; stores are kept by name for the life of the process. A config
 * sync registers the sets named by the service property `standin.sets`; a sync fires
 * the engine's events to the listener, marks the synced sets completed and reports
 * the row of `standin.reject` as rejected (README, "Native stand-in settings").
 * One mutex guards the tables; it is never held while calling Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define STANDIN_VERSION   134348800          /* 8<<24 | 2<<16, as the db2j providers */
#define STANDIN_BUILDDATE "05/03/2004 07:13 AM"
#define STANDIN_ENCODING  "UTF-8"
#define STANDIN_INFO      "native sync engine stand-in 8.2 (" STANDIN_BUILDDATE ")"

#define PKG "com/ibm/mobileservices/isync/"
#define CONFIG_ID   "configjob"
#define CONFIG_NAME "CONFIG"
#define PREF_LEN    256
#define VARCHAR     12                       /* java.sql.Types.VARCHAR */

typedef struct { char *id, *name; } pair_t;

typedef struct {                             /* service: its stand-in settings */
	int open;
	int nsets;
	pair_t *sets;                            /* standin.sets */
	char *rtable;                            /* standin.reject, if any */
	int rop, rcols, rpending;
	char **rnames, **rvals;
} svc_t;

typedef struct { char *id, *name; int enabled, reset, status; } sset_t;
typedef struct { char *name; int nsets; sset_t *sets; } store_t;

typedef struct { int open, svc, store, cursor; char *enc; } conf_t;

typedef struct {
	int open, conf, cancel;
	jobject event, listener;                 /* global refs */
	char prefs[2][PREF_LEN];                 /* PREF_TRACE, PREF_TIMEOUT */
} drv_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static svc_t *svcs;    static int nsvcs;
static store_t *stores; static int nstores;
static conf_t *confs;  static int nconfs;
static drv_t *drvs;    static int ndrvs;

static jclass cSubsSet, cNVResult, cColumnInfo, cConflictReader;
static jmethodID mSubsSet, mNVResult, mColumnInfo, mConflictReader, mSetEventValues, mEventIssued;

#define LOCK()   pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

/* Appends a zeroed element to a growable table; returns its 1-based handle, 0 without memory. */
static int add(void **tab, int *n, size_t size)
{
	char *p = realloc(*tab, (*n + 1) * size);
	if (p == NULL)
		return 0;
	memset(p + *n * size, 0, size);
	*tab = p;
	return ++*n;
}

static char *jdup(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static svc_t *svc_get(int h)   { return h > 0 && h <= nsvcs && svcs[h - 1].open ? &svcs[h - 1] : NULL; }
static conf_t *conf_get(int h) { return h > 0 && h <= nconfs && confs[h - 1].open ? &confs[h - 1] : NULL; }
static drv_t *drv_get(int h)   { return h > 0 && h <= ndrvs && drvs[h - 1].open ? &drvs[h - 1] : NULL; }

static sset_t *sset_find(store_t *st, const char *id)
{
	int i;
	for (i = 0; id != NULL && i < st->nsets; i++)
		if (strcmp(st->sets[i].id, id) == 0)
			return &st->sets[i];
	return NULL;
}

static int sset_add(store_t *st, const char *id, const char *name)
{
	sset_t *s;
	if (!add((void **)&st->sets, &st->nsets, sizeof(sset_t)))
		return -1;
	s = &st->sets[st->nsets - 1];
	s->id = strdup(id);
	s->name = strdup(name);
	s->enabled = 1;
	s->status = 1;                       /* STATUS_READY */
	return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass c;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
#define CLS(var, name) if ((c = (*env)->FindClass(env, name)) == NULL) return JNI_ERR; \
	var = (*env)->NewGlobalRef(env, c);
#define MID(var, cls, name, sig) if ((var = (*env)->GetMethodID(env, cls, name, sig)) == NULL) return JNI_ERR;
	CLS(cSubsSet, PKG "db2e/jni/SubscriptionSet")
	MID(mSubsSet, cSubsSet, "<init>", "(L" PKG "db2e/jni/ConfigStore;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
	CLS(cNVResult, PKG "db2e/jni/NVResult")
	MID(mNVResult, cNVResult, "<init>", "(Ljava/lang/String;I)V")
	CLS(cColumnInfo, PKG "db2e/jni/ColumnInfo")
	MID(mColumnInfo, cColumnInfo, "<init>", "(Ljava/lang/String;IIIILjava/lang/Object;)V")
	CLS(cConflictReader, PKG "db2e/jni/ConflictReader")
	MID(mConflictReader, cConflictReader, "<init>",
	    "(L" PKG "db2e/jni/SyncDriver;Ljava/lang/String;II[L" PKG "db2e/jni/ColumnInfo;)V")
	if ((c = (*env)->FindClass(env, PKG "event/ISyncEvent")) == NULL)
		return JNI_ERR;
	MID(mSetEventValues, c, "setEventValues",
	    "(L" PKG "ISyncDriver;IILjava/lang/String;Ljava/lang/String;IIILjava/lang/Object;)V")
	if ((c = (*env)->FindClass(env, PKG "event/ISyncListener")) == NULL)
		return JNI_ERR;
	MID(mEventIssued, c, "eventIssued", "(L" PKG "event/ISyncEvent;)I")
	return JNI_VERSION_1_6;
}

/* ---- provider ---- */

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetVersion(JNIEnv *env, jclass cls)
{
	return STANDIN_VERSION;
}

JNIEXPORT jstring JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetCharEncoding(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, STANDIN_ENCODING);
}

JNIEXPORT jstring JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetBuildDate(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, STANDIN_BUILDDATE);
}

/* ---- service ---- */

/* standin.sets: "id:name,id:name"; 0 when an item is not a non-empty id:name. */
static int parse_sets(svc_t *s, char *v)
{
	char *item, *colon, *save = NULL;
	for (item = strtok_r(v, ",", &save); item != NULL; item = strtok_r(NULL, ",", &save)) {
		colon = strchr(item, ':');
		if (colon == NULL || colon == item || colon[1] == '\0')
			return 0;
		*colon = '\0';
		if (!add((void **)&s->sets, &s->nsets, sizeof(pair_t)))
			return 0;
		s->sets[s->nsets - 1].id = item;
		s->sets[s->nsets - 1].name = colon + 1;
	}
	return s->nsets > 0;
}

/* standin.reject: "table:operation:key=value,column=value,..."; 0 when malformed. */
static int parse_reject(svc_t *s, char *v)
{
	static const char *ops[] = { "delete", "insert", "update" };   /* OP_DELETE 1 .. OP_UPDATE 3 */
	char *op, *cols, *item, *eq, *save = NULL;
	int i;
	if ((op = strchr(v, ':')) == NULL || op == v || (cols = strchr(op + 1, ':')) == NULL)
		return 0;
	*op++ = '\0';
	*cols++ = '\0';
	for (i = 0; i < 3 && strcmp(op, ops[i]) != 0; i++)
		;
	if (i == 3)
		return 0;
	s->rtable = v;
	s->rop = i + 1;
	for (item = strtok_r(cols, ",", &save); item != NULL; item = strtok_r(NULL, ",", &save)) {
		if ((eq = strchr(item, '=')) == NULL || eq == item)
			return 0;
		*eq = '\0';
		if ((s->rnames = realloc(s->rnames, (s->rcols + 1) * sizeof(char *))) == NULL
		    || (s->rvals = realloc(s->rvals, (s->rcols + 1) * sizeof(char *))) == NULL)
			return 0;
		s->rnames[s->rcols] = item;
		s->rvals[s->rcols++] = eq + 1;
	}
	return s->rpending = s->rcols > 0;
}

static jint svc_open(svc_t *s)
{
	int h;
	LOCK();
	if ((h = add((void **)&svcs, &nsvcs, sizeof(svc_t))) != 0) {
		svcs[h - 1] = *s;
		svcs[h - 1].open = 1;
	}
	UNLOCK();
	return h;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncService_nvSvcOpen(JNIEnv *env, jobject self, jstring host,
	jstring port, jstring user, jstring password, jint service, jstring enc)
{
	svc_t s = { 0 };
	return svc_open(&s);                 /* no properties, so no stand-in settings */
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncService_nvSvcExOpen(JNIEnv *env, jobject self, jstring uri,
	jint num, jobjectArray names, jobjectArray values, jint service, jstring enc)
{
	svc_t s = { 0 };
	int i, ok = 1;
	if (names == NULL || values == NULL)
		return 0;
	for (i = 0; ok && i < num && i < (*env)->GetArrayLength(env, names); i++) {
		jstring jn = (*env)->GetObjectArrayElement(env, names, i);
		jstring jv = (*env)->GetObjectArrayElement(env, values, i);
		char *n = jdup(env, jn), *v = jdup(env, jv);
		if (n != NULL && v != NULL && strcmp(n, "standin.sets") == 0)
			ok = parse_sets(&s, v);
		else if (n != NULL && v != NULL && strcmp(n, "standin.reject") == 0)
			ok = parse_reject(&s, v);
		else
			free(v);
		free(n);
		(*env)->DeleteLocalRef(env, jn);
		(*env)->DeleteLocalRef(env, jv);
	}
	return ok ? svc_open(&s) : 0;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncService_nvSvcClose(JNIEnv *env, jobject self, jint h)
{
	svc_t *s;
	LOCK();
	if ((s = svc_get(h)) != NULL)
		s->open = 0;
	UNLOCK();
	return s != NULL ? 0 : -1;
}

/* ---- config store ---- */

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfOpen(JNIEnv *env, jobject self, jint hSvc,
	jstring jname, jstring jenc)
{
	char *name = jdup(env, jname), *enc = jdup(env, jenc);
	int i, h = 0;
	LOCK();
	if (name != NULL && svc_get(hSvc) != NULL) {
		for (i = 0; i < nstores && strcmp(stores[i].name, name) != 0; i++)
			;
		if (i == nstores && add((void **)&stores, &nstores, sizeof(store_t))) {
			stores[i].name = strdup(name);
			sset_add(&stores[i], CONFIG_ID, CONFIG_NAME);
		}
		if (i < nstores && (h = add((void **)&confs, &nconfs, sizeof(conf_t))) != 0) {
			conf_t *c = &confs[h - 1];
			c->open = 1;
			c->svc = hSvc;
			c->store = i;
			c->enc = enc;
			enc = NULL;
		}
	}
	UNLOCK();
	free(name);
	free(enc);
	return h;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfClose(JNIEnv *env, jobject self, jint h)
{
	conf_t *c;
	LOCK();
	if ((c = conf_get(h)) != NULL)
		c->open = 0;
	UNLOCK();
	return c != NULL ? 0 : -1;
}

/* Empties the store: its sets are dropped and the config set starts afresh. */
JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfPurge(JNIEnv *env, jobject self, jint h)
{
	conf_t *c;
	int i;
	LOCK();
	if ((c = conf_get(h)) != NULL) {
		store_t *st = &stores[c->store];
		for (i = 0; i < st->nsets; i++) {
			free(st->sets[i].id);
			free(st->sets[i].name);
		}
		st->nsets = 0;
		sset_add(st, CONFIG_ID, CONFIG_NAME);
	}
	UNLOCK();
	return c != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfCursorOpen(JNIEnv *env, jobject self, jint h)
{
	conf_t *c;
	LOCK();
	if ((c = conf_get(h)) != NULL)
		c->cursor = 0;
	UNLOCK();
	return c != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfCursorClose(JNIEnv *env, jobject self, jint h)
{
	return 0;
}

JNIEXPORT jobject JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_ConfigStore_nvConfGetNextSubsSet(JNIEnv *env, jobject self, jint h)
{
	jstring id = NULL, name = NULL, enc = NULL;
	conf_t *c;
	jobject r;
	LOCK();
	if ((c = conf_get(h)) != NULL && c->cursor < stores[c->store].nsets) {
		sset_t *s = &stores[c->store].sets[c->cursor++];
		id = jstr(env, s->id);
		name = jstr(env, s->name);
		enc = jstr(env, c->enc);
	}
	UNLOCK();
	if (id == NULL)
		return NULL;
	r = (*env)->NewObject(env, cSubsSet, mSubsSet, self, id, name, enc);
	(*env)->DeleteLocalRef(env, id);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, enc);
	return r;
}

/* ---- subscription sets ---- */

enum { ENABLE, DISABLE, RESET, IS_RESET, IS_ENABLED, STATUS };

/* -1 for a closed store handle, -3 (RTN_NOT_FOUND) for an unknown id. */
static jint sset_op(JNIEnv *env, jint h, jstring jid, int op)
{
	char *id = jdup(env, jid);
	conf_t *c;
	sset_t *s = NULL;
	int rc = -1;
	LOCK();
	if ((c = conf_get(h)) != NULL && (s = sset_find(&stores[c->store], id)) == NULL)
		rc = -3;
	else if (s != NULL) {
		switch (op) {
		case ENABLE:     s->enabled = 1; rc = 0; break;
		case DISABLE:    s->enabled = 0; rc = 0; break;
		case RESET:      s->reset = 1; s->status = 1; rc = 0; break;
		case IS_RESET:   rc = s->reset; break;
		case IS_ENABLED: rc = s->enabled; break;
		case STATUS:     rc = s->status; break;
		}
	}
	UNLOCK();
	free(id);
	return rc;
}

#define SSET_NATIVE(fn, op) JNIEXPORT jint JNICALL \
	Java_com_ibm_mobileservices_isync_db2e_jni_SubscriptionSet_##fn(JNIEnv *env, jobject self, jint h, jstring id) \
	{ return sset_op(env, h, id, op); }

SSET_NATIVE(nvConfEnableSubsSet, ENABLE)
SSET_NATIVE(nvConfDisableSubsSet, DISABLE)
SSET_NATIVE(nvConfResetSubsSet, RESET)
SSET_NATIVE(nvConfSubsSetIsReset, IS_RESET)
SSET_NATIVE(nvConfSubsSetIsEnabled, IS_ENABLED)
SSET_NATIVE(nvConfGetSubsSetStatus, STATUS)

/* ---- sync driver ---- */

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineOpen(JNIEnv *env, jobject self, jint hConf,
	jstring enc, jobject event)
{
	jobject ev = (*env)->NewGlobalRef(env, event);
	int h = 0;
	LOCK();
	if (ev != NULL && conf_get(hConf) != NULL && (h = add((void **)&drvs, &ndrvs, sizeof(drv_t))) != 0) {
		drv_t *d = &drvs[h - 1];
		d->open = 1;
		d->conf = hConf;
		d->event = ev;
		strcpy(d->prefs[0], "N");                /* PREF_TRACE off */
		strcpy(d->prefs[1], "-1");               /* PREF_TIMEOUT none */
	}
	UNLOCK();
	if (h == 0 && ev != NULL)
		(*env)->DeleteGlobalRef(env, ev);
	return h;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineClose(JNIEnv *env, jobject self, jint h)
{
	jobject ev = NULL, li = NULL;
	drv_t *d;
	LOCK();
	if ((d = drv_get(h)) != NULL) {
		d->open = 0;
		ev = d->event;
		li = d->listener;
		d->event = d->listener = NULL;
	}
	UNLOCK();
	if (ev != NULL)
		(*env)->DeleteGlobalRef(env, ev);
	if (li != NULL)
		(*env)->DeleteGlobalRef(env, li);
	return d != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineSetListener(JNIEnv *env, jobject self, jint h,
	jobject listener, jobject data)
{
	jobject li = listener != NULL ? (*env)->NewGlobalRef(env, listener) : NULL, old = NULL;
	drv_t *d;
	LOCK();
	if ((d = drv_get(h)) != NULL) {
		old = d->listener;
		d->listener = li;
	} else
		old = li;
	UNLOCK();
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
	return d != NULL ? 0 : -1;
}

/* Preferences 1 (trace) and 2 (timeout); any other id is -4 (RTN_UNKNOWN_ID). */
JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineSetPref(JNIEnv *env, jobject self, jint h,
	jint id, jstring jval)
{
	char *val = jdup(env, jval);
	drv_t *d;
	int rc = -1;
	LOCK();
	if ((d = drv_get(h)) != NULL) {
		if (id != 1 && id != 2)
			rc = -4;
		else if (val != NULL && strlen(val) >= PREF_LEN)
			rc = -5;                          /* RTN_VAL_TOO_LONG */
		else if (val != NULL) {
			strcpy(d->prefs[id - 1], val);
			rc = 0;
		}
	}
	UNLOCK();
	free(val);
	return rc;
}

JNIEXPORT jobject JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineGetPref(JNIEnv *env, jobject self, jint h, jint id)
{
	jstring val = NULL;
	drv_t *d;
	int rc = -1;
	jobject r;
	LOCK();
	if ((d = drv_get(h)) != NULL) {
		if (id != 1 && id != 2)
			rc = -4;
		else {
			val = jstr(env, d->prefs[id - 1]);
			rc = 0;
		}
	}
	UNLOCK();
	r = (*env)->NewObject(env, cNVResult, mNVResult, val, rc);
	(*env)->DeleteLocalRef(env, val);
	return r;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineCancelSync(JNIEnv *env, jobject self, jint h)
{
	drv_t *d;
	LOCK();
	if ((d = drv_get(h)) != NULL)
		d->cancel = 1;
	UNLOCK();
	return d != NULL ? 0 : -1;
}

JNIEXPORT jstring JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineGetInfo(JNIEnv *env, jobject self, jint h)
{
	return (*env)->NewStringUTF(env, STANDIN_INFO);
}

/* ---- sync ---- */

typedef struct { JNIEnv *env; jobject self, event, listener; int h, stype; } run_t;

/*
 * Hands one event to the listener (none: nothing to do). Returns -1 with a Java exception
 * pending, 1 when the sync is to be canceled (cancelSync, or the reply RTNCB_CANCEL), else 0.
 */
static int fire(run_t *r, int type, int code, const char *sset, int stype, int progress, jobject info)
{
	JNIEnv *env = r->env;
	jstring s1, s2;
	int reply = 0, cancel;
	if (r->listener != NULL) {
		s1 = jstr(env, sset);
		s2 = code == 1008 ? jstr(env, sset) : NULL;   /* a set stands for one subscription */
		(*env)->CallVoidMethod(env, r->event, mSetEventValues, r->self, type, code, s1, s2,
		                       stype, 0, progress, info);
		if (!(*env)->ExceptionCheck(env))
			reply = (*env)->CallIntMethod(env, r->listener, mEventIssued, r->event);
		(*env)->DeleteLocalRef(env, s1);
		(*env)->DeleteLocalRef(env, s2);
		if ((*env)->ExceptionCheck(env))
			return -1;
	}
	LOCK();
	if (reply == 4)                                   /* RTNCB_CANCEL */
		drvs[r->h - 1].cancel = 1;
	cancel = drvs[r->h - 1].cancel;
	UNLOCK();
	return cancel;
}

static jobject conflict_reader(JNIEnv *env, jobject self, svc_t *s)
{
	jobjectArray cols = (*env)->NewObjectArray(env, s->rcols, cColumnInfo, NULL);
	jstring t;
	jobject r;
	int i;
	for (i = 0; cols != NULL && i < s->rcols; i++) {
		jstring n = jstr(env, s->rnames[i]), v = jstr(env, s->rvals[i]);
		jobject ci = (*env)->NewObject(env, cColumnInfo, mColumnInfo, n, i + 1, i == 0 ? 1 : 0, VARCHAR,
		                               (jint)strlen(s->rvals[i]), v);
		if (ci == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, cols, i, ci);
		(*env)->DeleteLocalRef(env, n);
		(*env)->DeleteLocalRef(env, v);
		(*env)->DeleteLocalRef(env, ci);
	}
	if (cols == NULL || (t = jstr(env, s->rtable)) == NULL)
		return NULL;
	r = (*env)->NewObject(env, cConflictReader, mConflictReader, self, t, s->rop, s->rcols, cols);
	(*env)->DeleteLocalRef(env, t);
	(*env)->DeleteLocalRef(env, cols);
	return r;
}

/*
 * The engine's run over the sets: 1001; per enabled set 1007, 1008, (the rejected row), 1011;
 * 1012. The config sync (subsType 100) runs the config set and registers the sets of
 * standin.sets; the data sync (102) runs every other set. On cancel: 1014, the set's status
 * STATUS_CANCELED, 1010, and RTN_CANCELED.
 */
static jint run_sync(JNIEnv *env, jobject self, jint h, int config)
{
	run_t r = { env, self, NULL, NULL, h, config ? 100 : 102 };
	char **ids = NULL, *name = NULL;
	int i, j, n = 0, st = -1, sv = -1, rc = -1, progress = 0;
	svc_t reject = { 0 };
	drv_t *d;
	LOCK();
	if ((d = drv_get(h)) != NULL && conf_get(d->conf) != NULL) {
		store_t *s;
		st = confs[d->conf - 1].store;
		sv = confs[d->conf - 1].svc;
		s = &stores[st];
		r.event = (*env)->NewLocalRef(env, d->event);
		r.listener = d->listener != NULL ? (*env)->NewLocalRef(env, d->listener) : NULL;
		d->cancel = 0;
		ids = calloc(s->nsets + 1, sizeof(char *));
		for (i = 0; ids != NULL && i < s->nsets; i++)
			if ((strcmp(s->sets[i].id, CONFIG_ID) == 0) == config)
				ids[n++] = strdup(s->sets[i].id);
	}
	UNLOCK();
	if (st < 0 || ids == NULL)
		goto out;
	if (fire(&r, 1, 1001, NULL, 0, 0, NULL) < 0)
		goto out;
	for (i = 0; i < n; i++) {
		sset_t *s;
		jobject info = NULL;
		free(name);
		name = NULL;
		progress = i * 100 / n;
		LOCK();
		if ((s = sset_find(&stores[st], ids[i])) != NULL && s->enabled) {
			name = strdup(s->name);
			s->status = 1;
			if (!config && svcs[sv - 1].rpending) {
				svcs[sv - 1].rpending = 0;   /* reported once, by the next sync */
				reject = svcs[sv - 1];
			}
		}
		UNLOCK();
		if (name == NULL)
			continue;
		if ((rc = fire(&r, 1, 1007, name, r.stype, progress, NULL)) != 0
		    || (rc = fire(&r, 1, 1008, name, r.stype, progress, NULL)) != 0)
			goto stop;
		if (config) {
			LOCK();
			for (j = 0; j < svcs[sv - 1].nsets; j++)
				if (sset_find(&stores[st], svcs[sv - 1].sets[j].id) == NULL)
					sset_add(&stores[st], svcs[sv - 1].sets[j].id, svcs[sv - 1].sets[j].name);
			UNLOCK();
		}
		if (reject.rtable != NULL) {
			if ((info = conflict_reader(env, self, &reject)) == NULL) {
				rc = -1;
				goto out;
			}
			reject.rtable = NULL;
			rc = fire(&r, 2, 2000, name, r.stype, progress, info);   /* EVT_CFT_REJECT */
			(*env)->DeleteLocalRef(env, info);
			if (rc != 0)
				goto stop;
		}
		LOCK();
		if ((s = sset_find(&stores[st], ids[i])) != NULL) {
			s->status = 0;                   /* STATUS_COMPLETED */
			s->reset = 0;
		}
		UNLOCK();
		if ((rc = fire(&r, 1, 1011, name, r.stype, (i + 1) * 100 / n, NULL)) < 0)
			goto out;
	}
	rc = fire(&r, 1, 1012, NULL, 0, 100, NULL) < 0 ? -1 : 0;
	goto out;
stop:
	if (rc < 0 || fire(&r, 1, 1014, NULL, 0, progress, NULL) < 0)
		goto out;
	LOCK();
	{
		sset_t *s = sset_find(&stores[st], ids[i]);
		if (s != NULL)
			s->status = -2;                  /* STATUS_CANCELED */
	}
	UNLOCK();
	rc = fire(&r, 1, 1010, name, r.stype, progress, NULL) < 0 ? -1 : -2;
out:
	for (i = 0; i < n; i++)
		free(ids[i]);
	free(ids);
	free(name);
	return rc;
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineSync(JNIEnv *env, jobject self, jint h)
{
	return run_sync(env, self, h, 0);
}

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_SyncDriver_nvEngineConfigSync(JNIEnv *env, jobject self, jint h)
{
	return run_sync(env, self, h, 1);
}
