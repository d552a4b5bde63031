/*
 * Creates the one local account. After checking the email format and a non-empty password, it
 * overwrites LOGIN and PASSWORD in default SharedPreferences with the email and a salted PBKDF2
 * string. It then closes after a 1.5-second progress dialog and returns to login, which verifies
 * the string with passwordMatches. The login link only closes this screen.
 */
package com.velvanix.rambala;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class FastSignUpActivity extends AppCompatActivity
{

    /**
     * These must stay equal to FastLogInActivity's copies, because login recomputes the key with
     * its own prefix and iteration count.
     */
    private static final String PASSWORD_HASH_PREFIX = "pbkdf2:";
    private static final int PASSWORD_HASH_ITERATIONS = 10000;

    Button   signupButton;
    EditText mail, pass;
    TextView login;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_signup);
        signupButton = findViewById(R.id.btn_signup);
        mail = findViewById(R.id.signup_mail);
        pass = findViewById(R.id.signup_pass);
        login = findViewById(R.id.login);
        signupButton.setOnClickListener(view -> {
            String email = mail.getText().toString();
            String password = pass.getText().toString();
            boolean ok = true;
            // Both checks run before ok is tested, so both error messages can appear together.
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                mail.setError(getString(R.string.fast_bad_mail));
                ok = false;
            }
            else
            {
                mail.setError(null);
            }
            if (password.isEmpty())
            {
                pass.setError(getString(R.string.fast_bad_pass));
                ok = false;
            }
            else
            {
                pass.setError(null);
            }
            if (ok)
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setMessage(getString(R.string.fast_creating));
                pd.show();
                // Writing the two keys replaces any earlier account, so only one email and
                // password pair is ever kept.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(FastConsts.LOGIN, email);
                editor.putString(FastConsts.PASSWORD, hashPassword(password));
                // apply writes to disk asynchronously, but the shared in-memory preferences update
                // at once, so login sees the new account right away.
                editor.apply();
                new Handler().postDelayed(() -> {
                    if (pd.isShowing())
                        pd.dismiss();
                    finish();
                }, 1500);


            }


        });
        login.setOnClickListener(view -> finish());
    }

    /**
     * Produces the same "pbkdf2:" + Base64 salt + ":" + Base64 key format as
     * FastLogInActivity.hashPassword, with a new 16-byte salt on every call.
     */
    private static String hashPassword(String password)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 256);
        try
        {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return PASSWORD_HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(key, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            // Clears the spec's copy of the password on success and on failure.
            spec.clearPassword();
        }
    }



}
