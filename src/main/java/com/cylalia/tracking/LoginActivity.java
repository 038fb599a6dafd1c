/*
 * Entry screen that logs in to the tracking server. A stored "authenticated" flag skips the form
 * and opens MainActivity at once. Otherwise the entered URL, email and password are saved to
 * preferences and a fresh session is requested through MainApplication. Only its success sets the
 * flag and moves on, while failures are left to MainApplication's toast.
 */
package com.cylalia.tracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import com.cylalia.tracking.APIService.WebService;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        if (preferences.getBoolean("authenticated", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here keeps the layout from being set on an activity that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText url = findViewById(R.id.url);
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(url.getText()) || TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
                    Toast.makeText(LoginActivity.this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // These are saved before getServiceAsync runs because that method reads the URL
                // and credentials from these preferences, not from the fields.
                preferences.edit()
                        .putString("url", url.getText().toString())
                        .putString("email", email.getText().toString())
                        .putString("password", password.getText().toString())
                        .apply();
                MainApplication application = (MainApplication) getApplication();
                // Drops any cached service so getServiceAsync opens a new session with the new
                // credentials instead of reusing the old one.
                application.removeService();
                application.getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        preferences.edit().putBoolean("authenticated", true).apply();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public boolean onFailure() {
                        // False tells MainApplication the failure was not handled, so it shows the
                        // toast.
                        return false;
                    }
                });
            }
        });
    }
}
