/*
 * Relays text-to-speech completion to the home screen: when an utterance finishes, it posts a
 * StopPlayMsgTask to the activity's UI thread, which calls homeActivity.stopPlayMsg(null).
 */
package com.norlabex.sgsweather;

import android.speech.tts.TextToSpeech;

class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

    final HomeActivity homeActivity;

    UtteranceCompletedListener(final HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        homeActivity.runOnUiThread(new StopPlayMsgTask(this));
    }

}
