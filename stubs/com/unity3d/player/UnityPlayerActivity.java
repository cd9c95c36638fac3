/*
 * Stand-in for the Unity engine's player activity, which is not part of this project and is not
 * rebuilt here: it starts no player. It holds only what BlackFoxUnityActivity uses, and hands the
 * launch intent's "unity" extra (the player's command line) through
 * updateUnityCommandLineArguments, putting the answer back, so the line the player would get can be
 * read off the intent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intent.putExtra("unity", updateUnityCommandLineArguments(intent.getStringExtra("unity")));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
