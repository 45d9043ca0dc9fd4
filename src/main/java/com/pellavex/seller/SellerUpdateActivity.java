/*
 * Builds a status text, a horizontal progress bar and a button in code, then starts the update
 * check on a worker thread as soon as the screen is created. The worker gets the release from
 * SellerUpdate.fetch and stops with a close button when its versionCode is not above the running
 * build's. Otherwise SellerApk.prepare downloads and verifies the APK while posting percent
 * progress back, and the file goes to the package installer through startActivityForResult.
 * onActivityResult turns the installer's answer into a final message, and onDestroy interrupts the
 * worker. Every view change the worker makes is posted with runOnUiThread.
 */
package com.pellavex.seller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * The update screen opened by MainActivity's download link. It fetches the release manifest,
 * downloads and verifies the APK through SellerApk, and hands it to the package installer.
 */
public class SellerUpdateActivity extends ComponentActivity {
    /**
     * Request code that lets onActivityResult tell the installer's answer apart from other
     * results.
     */
    private static final int INSTALL_REQUEST = 401;

    private TextView statusView;
    private ProgressBar progressBar;
    private Button actionButton;
    /**
     * The thread for the latest update attempt; a retry replaces it, and onDestroy interrupts
     * whichever thread it holds last.
     */
    private Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        // The horizontal style gives a determinate bar, and with max 100 the percent values from
        // SellerApk.prepare map straight onto it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        actionButton = new Button(this);
        // The add order (status, progress bar, button) is the child order 0, 1, 2 that
        // UpdateTest's status and button helpers and its progress check read back.
        root.addView(statusView);
        root.addView(
                progressBar,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        root.addView(actionButton);
        setContentView(root);
        // Pads the layout for the system bars in the same way MainActivity does.
        MainActivity.applySystemBarInsets(root);
        startUpdate();
    }

    /**
     * Resets the screen to its checking state and disables the button until showResult enables it,
     * so a retry click can't start a second worker while one is running.
     */
    private void startUpdate() {
        statusView.setText("업데이트를 확인하는 중입니다.");
        progressBar.setProgress(0);
        // The label is set in advance but stays disabled; showResult sets the label the user can
        // actually press.
        actionButton.setText("다시 시도");
        actionButton.setEnabled(false);
        worker = new Thread(() -> {
            try {
                // Network work runs here on the worker, never on the UI thread.
                SellerUpdate.Release release = SellerUpdate.fetch();
                // An equal code counts as up to date: with the running build at versionCode 12, a
                // manifest saying 12 shows the close button and 13 goes on to download.
                if (release.versionCode <= BuildConfig.VERSION_CODE) {
                    runOnUiThread(() -> showResult("최신 버전을 사용하고 있습니다.", false));
                    return;
                }
                runOnUiThread(() -> statusView.setText(
                        release.versionName + " 버전을 내려받는 중입니다."
                ));
                // Blocks until the file is downloaded and verified; the progress callback runs on
                // this worker, so each percent is posted to the UI thread.
                File file = SellerApk.prepare(
                        this,
                        release,
                        percent -> runOnUiThread(() -> progressBar.setProgress(percent))
                );
                // The installer is started on the UI thread, with the intent built by
                // SellerApk.installIntent for the prepared file.
                runOnUiThread(() -> {
                    statusView.setText("설치 화면을 여는 중입니다.");
                    startActivityForResult(SellerApk.installIntent(this, file), INSTALL_REQUEST);
                });
            } catch (InterruptedIOException cancelled) {
                // Leaving the screen interrupts the download. There is nothing left to show.
            } catch (Exception error) {
                // Any other exception, from a bad manifest to a failed download or check, ends
                // with a retry button.
                runOnUiThread(() -> showResult(
                        "업데이트를 내려받지 못했습니다. 잠시 후 다시 시도해 주세요.",
                        true
                ));
            }
        });
        worker.start();
    }

    /**
     * A retry button starts the whole update again; otherwise the button closes the screen.
     */
    private void showResult(String message, boolean retry) {
        statusView.setText(message);
        actionButton.setText(retry ? "다시 시도" : "닫기");
        // The listener is replaced on each call, so the button always acts on the latest result.
        actionButton.setOnClickListener(view -> {
            if (retry) {
                startUpdate();
            } else {
                finish();
            }
        });
        actionButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the install request is handled: RESULT_OK gives a close button, and any other code,
        // cancel or failure, gives a retry that runs startUpdate again.
        if (requestCode == INSTALL_REQUEST) {
            if (resultCode == RESULT_OK) {
                showResult("업데이트를 설치했습니다.", false);
            } else {
                showResult("업데이트 설치가 취소되었거나 실패했습니다.", true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before startUpdate has run.
        if (worker != null) {
            worker.interrupt();
        }
        super.onDestroy();
    }
}
