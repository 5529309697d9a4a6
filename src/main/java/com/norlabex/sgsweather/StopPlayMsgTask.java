package com.norlabex.sgsweather;

/** The task to stop playing the voice message. */
class StopPlayMsgTask implements Runnable {

    final UtteranceCompletedListener listener;

    StopPlayMsgTask(final UtteranceCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // Runs on the UI thread after an utterance finishes. The argument passed is null.
        listener.homeActivity.stopPlayMsg(null);
    }

}
