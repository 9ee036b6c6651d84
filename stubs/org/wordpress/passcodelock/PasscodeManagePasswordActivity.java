// Stand-in for the passcode settings screen of the WordPress passcode lock library, which no
// registry here serves: sets (type 0), turns off (type 1) or changes (type 2) the passcode of the
// current app lock. Its views are built in code, as this replacement has no resources.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Reads the int extra "type" (0 = set a new passcode, 1 = turn it off, 2 = change it) and shows
 * the String extra "message", if given, in place of the first prompt. Sets RESULT_OK once the
 * passcode was set, removed or changed; leaving any other way gives RESULT_CANCELED.
 */
public class PasscodeManagePasswordActivity extends Activity {

    private static final int TYPE_ENABLE = 0;
    private static final int TYPE_DISABLE = 1;
    private static final int TYPE_CHANGE = 2;

    private static final int STEP_ENTER_OLD = 0;
    private static final int STEP_ENTER_NEW = 1;
    private static final int STEP_CONFIRM_NEW = 2;

    private static final String PROMPT_OLD = "Enter your passcode";
    private static final String PROMPT_NEW = "Enter a new passcode";
    private static final String PROMPT_CONFIRM = "Enter the new passcode again";
    private static final String WRONG_PASSCODE = "Wrong passcode, try again";
    private static final String EMPTY_PASSCODE = "The passcode cannot be empty. Enter a new passcode";
    private static final String NO_MATCH = "The passcodes did not match. Enter a new passcode";
    private static final String NOT_SAVED = "The passcode could not be saved. Enter a new passcode";

    private AbstractAppLock lock;
    private int type;
    private int step;
    private String newPasscode;

    private TextView messageView;
    private EditText passcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lock = AppLockManager.getInstance().getAppLock();
        type = getIntent().getIntExtra("type", -1);
        if (lock == null || (type != TYPE_ENABLE && type != TYPE_DISABLE && type != TYPE_CHANGE)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        step = type == TYPE_ENABLE ? STEP_ENTER_NEW : STEP_ENTER_OLD;

        messageView = new TextView(this);
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setText(step == STEP_ENTER_OLD ? PROMPT_OLD : PROMPT_NEW);
        }
        passcodeField = new EditText(this);
        PasscodeUnlockActivity.showPasscodeForm(this, messageView, passcodeField, this::submit);
    }

    private void submit() {
        String code = passcodeField.getText().toString();
        passcodeField.setText("");

        if (step == STEP_ENTER_OLD) {
            if (!lock.verifyPassword(code)) {
                messageView.setText(WRONG_PASSCODE);
            } else if (type == TYPE_DISABLE) {
                // An empty passcode removes the passcode and turns the lock off.
                lock.setPassword(null);
                done();
            } else {
                step = STEP_ENTER_NEW;
                messageView.setText(PROMPT_NEW);
            }
        } else if (step == STEP_ENTER_NEW) {
            if (code.isEmpty()) {
                messageView.setText(EMPTY_PASSCODE);
            } else {
                newPasscode = code;
                step = STEP_CONFIRM_NEW;
                messageView.setText(PROMPT_CONFIRM);
            }
        } else {
            String confirmed = newPasscode;
            newPasscode = null;
            step = STEP_ENTER_NEW;
            if (!code.equals(confirmed)) {
                messageView.setText(NO_MATCH);
            } else if (!lock.setPassword(confirmed)) {
                messageView.setText(NOT_SAVED);
            } else {
                // Whoever just chose the passcode counts as having unlocked, so the screen they
                // go back to does not ask for it at once.
                lock.verifyPassword(confirmed);
                done();
            }
        }
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
