package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

/**
 * Answers the survey of a message (extra "message"): the person picks a score from 0 to 10, which
 * is sent for the message's transaction; the screen then closes.
 */
public class PerformNpsActivity extends BaseActivity {
    PMConsumerMessage message;
    SeekBar scoreBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getIntent().getParcelableExtra("message");
        if (message == null) {
            finish();
            return;
        }
        setContentView(R.layout.perform_nps_activity);
        setTitle(R.string.messages_answer_survey);

        ((TextView) findViewById(R.id.text_message)).setText(message.getMessageBody());
        final TextView scoreView = (TextView) findViewById(R.id.text_score);
        scoreBar = (SeekBar) findViewById(R.id.seek_score);
        scoreBar.setMax(10);
        scoreBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scoreView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        scoreView.setText(String.valueOf(scoreBar.getProgress()));

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScore(scoreBar.getProgress());
            }
        });
    }

    final void sendScore(int score) {
        PassMarketConsumerAPI.performNps(message.getRelevantPassTransactionId(), score,
                new ProgressDialogConnectionListener<Void>(this) {
                    @Override
                    public void onCompleted(Void data) {
                        hideProgress();
                        showToast(R.string.nps_thanks);
                        finish();
                    }
                }).start();
    }
}
