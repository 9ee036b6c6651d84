// Stand-in for the unlock screen of the WordPress passcode lock library, which no registry here
// serves: asks for the passcode and checks it with the current app lock. Its views are built in
// code, as this replacement has no resources.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeUnlockActivity extends Activity {

    private static final String PROMPT = "Enter your passcode";
    private static final String WRONG_PASSCODE = "Wrong passcode, try again";

    private TextView messageView;
    private EditText passcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageView = new TextView(this);
        messageView.setText(PROMPT);
        passcodeField = new EditText(this);
        showPasscodeForm(this, messageView, passcodeField, this::submit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no lock or no passcode there is nothing to unlock.
        AbstractAppLock lock = AppLockManager.getInstance().getAppLock();
        if (lock == null || !lock.isPasswordLocked()) {
            finish();
        }
    }

    /** Back does not get past the lock: the whole task goes to the background instead. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void submit() {
        String code = passcodeField.getText().toString();
        passcodeField.setText("");
        AbstractAppLock lock = AppLockManager.getInstance().getAppLock();
        if (lock == null || lock.verifyPassword(code)) {
            finish();
        } else {
            messageView.setText(WRONG_PASSCODE);
        }
    }

    /** Shows the form both passcode screens use: the message, the passcode field and OK. */
    static void showPasscodeForm(Activity activity, TextView messageView, EditText passcodeField, Runnable submit) {
        final int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(messageView);

        passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passcodeField.setSingleLine(true);
        passcodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passcodeField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });
        layout.addView(passcodeField);

        Button okButton = new Button(activity);
        okButton.setText("OK");
        okButton.setOnClickListener(view -> submit.run());
        layout.addView(okButton);

        activity.setContentView(layout);
    }
}
