package com.renratia.tocacars;

/**
 * Empty subclass: all behaviour comes from UnityPlayerNativeActivity. It exists only so this
 * package has its own activity class.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
