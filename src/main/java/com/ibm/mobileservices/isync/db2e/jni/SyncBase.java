package com.ibm.mobileservices.isync.db2e.jni;

/**
 * This is the base class for all JNI synchronization classes
 **/
abstract class SyncBase
{
	abstract int getNativeHandle(); 
}
