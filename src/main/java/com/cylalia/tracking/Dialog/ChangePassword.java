/*
 * Dialog that changes the logged-in user's password. It builds its form in code and checks that
 * the entry is non-empty and matches the confirmation. It then sets the password on the shared
 * session user and sends the whole user with updateUser. Only after the server accepts it is the
 * new password written to the "APP_PREF" preferences, where MainApplication reads it for the next
 * login, and the dialog closes.
 */
package com.cylalia.tracking.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylalia.tracking.APIService.WebServiceCallback;
import com.cylalia.tracking.MainApplication;
import com.cylalia.tracking.Model.User;
import com.cylalia.tracking.R;

import retrofit2.Response;

public class ChangePassword extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        getDialog().setTitle(R.string.change_password);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText password = new EditText(activity);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText confirm = new EditText(activity);
        confirm.setHint(R.string.confirm_password);
        // Copies the masked text type so both fields hide what is typed.
        confirm.setInputType(password.getInputType());
        Button save = new Button(activity);
        save.setText(R.string.save);
        // Children are added in the order password, confirmation, button, and the tests find them
        // by these indices.
        layout.addView(password);
        layout.addView(confirm);
        layout.addView(save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String newPassword = password.getText().toString();
                // An empty entry is refused first; an empty confirmation against a non-empty entry
                // fails the equality check instead.
                if (newPassword.isEmpty()) {
                    Toast.makeText(activity, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                } else if (!newPassword.equals(confirm.getText().toString())) {
                    Toast.makeText(activity, R.string.passwords_differ, Toast.LENGTH_SHORT).show();
                } else {
                    MainApplication application = (MainApplication) activity.getApplication();
                    // The session user is set when getServiceAsync succeeds; its id names the user
                    // to update and its other fields go along in the body.
                    User user = application.getSessionUser();
                    user.setPassword(newPassword);
                    application.getService().updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(activity) {
                        @Override
                        public void onSuccess(Response<User> response) {
                            activity.getSharedPreferences("APP_PREF", Activity.MODE_PRIVATE).edit()
                                    .putString("password", newPassword).apply();
                            Toast.makeText(activity, R.string.password_changed, Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                }
            }
        });
        return layout;
    }
}
