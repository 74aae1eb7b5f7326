/*
 * The mod's native core behind ServiceTALVIREL: the features that the menu lists as switches,
 * their on/off state (what the game's patches read on a device) and the site that the menu opens.
 */
#include <stdio.h>
#include <string.h>
#include <jni.h>
#include "com_talvirel_modmenu_ServiceTALVIREL.h"

#define TAG "TALVIREL"
#define SITE "https://modsite.example"
#define FEATURE_COUNT 3

/* Menu order. */
static const char *const features[FEATURE_COUNT] = { "God Mode", "Unlimited Coins", "No Cooldown" };

/* 1 while that feature's switch is on. */
static int enabled[FEATURE_COUNT];

static void log_info(JNIEnv *env, const char *msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, msg));
}

static jobjectArray labels(JNIEnv *env)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobjectArray out = (*env)->NewObjectArray(env, FEATURE_COUNT, string, NULL);
	for (int i = 0; i < FEATURE_COUNT; i++)
		(*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, features[i]));
	return out;
}

/* The library outlives a service that was closed and started again: every feature starts off,
 * as the service builds its switches unchecked. */
JNIEXPORT jobjectArray JNICALL Java_com_talvirel_modmenu_ServiceTALVIREL_startTALVIRELMod(JNIEnv *env, jobject self)
{
	memset(enabled, 0, sizeof enabled);
	log_info(env, "mod started");
	return labels(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_talvirel_modmenu_ServiceTALVIREL_getTALVIREL_1Data(JNIEnv *env, jobject self)
{
	return labels(env);
}

/* An unknown label changes nothing. */
JNIEXPORT void JNICALL Java_com_talvirel_modmenu_ServiceTALVIREL_switchTALVIREL_1Mod(JNIEnv *env, jobject self, jstring mod, jboolean on)
{
	const char *name = (*env)->GetStringUTFChars(env, mod, NULL);
	for (int i = 0; i < FEATURE_COUNT; i++) {
		if (strcmp(name, features[i]) == 0) {
			char msg[64];
			enabled[i] = on;
			snprintf(msg, sizeof msg, "%s: %s", features[i], on ? "on" : "off");
			log_info(env, msg);
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, mod, name);
}

/* A service starts it, so it needs a new task. */
JNIEXPORT jobject JNICALL Java_com_talvirel_modmenu_ServiceTALVIREL_createIIntent(JNIEnv *env, jobject self)
{
	jclass uri = (*env)->FindClass(env, "android/net/Uri");
	jmethodID parse = (*env)->GetStaticMethodID(env, uri, "parse", "(Ljava/lang/String;)Landroid/net/Uri;");
	jobject site = (*env)->CallStaticObjectMethod(env, uri, parse, (*env)->NewStringUTF(env, SITE));
	jclass intent = (*env)->FindClass(env, "android/content/Intent");
	jfieldID view = (*env)->GetStaticFieldID(env, intent, "ACTION_VIEW", "Ljava/lang/String;");
	jfieldID newTask = (*env)->GetStaticFieldID(env, intent, "FLAG_ACTIVITY_NEW_TASK", "I");
	jmethodID init = (*env)->GetMethodID(env, intent, "<init>", "(Ljava/lang/String;Landroid/net/Uri;)V");
	jmethodID addFlags = (*env)->GetMethodID(env, intent, "addFlags", "(I)Landroid/content/Intent;");
	jobject out = (*env)->NewObject(env, intent, init, (*env)->GetStaticObjectField(env, intent, view), site);
	(*env)->CallObjectMethod(env, out, addFlags, (*env)->GetStaticIntField(env, intent, newTask));
	return out;
}
