package com.renratia.tocacars;

import com.renratia.activity.RenraTiaUnityPlayerActivity;

/**
 * Empty subclass: all behaviour comes from RenraTiaUnityPlayerActivity. It exists only so this
 * package has its own activity class.
 */
public class UnityPlayerActivity extends RenraTiaUnityPlayerActivity {
}
