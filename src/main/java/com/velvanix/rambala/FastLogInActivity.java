/*
 * Local sign-in against the single account that the sign-up screen stores in default
 * SharedPreferences. On creation it first launches the agreement screen unless the accepted flag
 * is set; onActivityResult saves that flag on RESULT_OK and otherwise closes this screen. The
 * login button validates both fields, shows a progress dialog and compares the email with LOGIN
 * and the password with PASSWORD. PASSWORD is either a "pbkdf2:salt:key" string or older plain
 * text, and a matching plain-text value is rehashed. Each outcome is shown from a delayed post,
 * and success opens the content screen.
 */
package com.velvanix.rambala;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class FastLogInActivity extends AppCompatActivity
{

    /**
     * The format and iteration count must match FastSignUpActivity, because the stored string
     * records neither the iteration count nor the algorithm.
     */
    private static final String PASSWORD_HASH_PREFIX = "pbkdf2:";
    private static final int PASSWORD_HASH_ITERATIONS = 10000;

    EditText mail, pass;
    Button   loginButton;
    TextView signup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_login);
        mail = findViewById(R.id.login_mail);
        pass = findViewById(R.id.login_pass);
        signup = findViewById(R.id.signup);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(view -> {
            String login = mail.getText().toString();
            String pw = pass.getText().toString();
            boolean ok  = true;

            // Both fields are checked before ok is tested, so both error messages can show at
            // once.
            if (login.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(login).matches())
            {
                mail.setError(getString(R.string.fast_bad_mail));
                ok = false;
            }
            else
                mail.setError(null);
            if (pw.isEmpty())
            {
                pass.setError(getString(R.string.fast_bad_pass));
                ok = false;
            }
            else
                pass.setError(null);
            if (ok)
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setMessage(getString(R.string.fast_autetn));
                pd.show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Validation rejects empty emails, so when no account exists the default "" never
                // matches and every attempt reaches the no-user branch.
                if (login.equals(prefs.getString(FastConsts.LOGIN, "")))
                {
                    String stored = prefs.getString(FastConsts.PASSWORD, "");
                    if (passwordMatches(pw, stored))
                    {
                        // A plain-text password that just matched is replaced by its hash, so
                        // later logins take the PBKDF2 path.
                        if (!stored.startsWith(PASSWORD_HASH_PREFIX))
                            prefs.edit().putString(FastConsts.PASSWORD, hashPassword(pw)).apply();
                        // The dialog is closed and this screen finished only after the delay, so
                        // it cannot return to login with back.
                        new Handler().postDelayed(() -> {
                            if (pd.isShowing())
                                pd.dismiss();
                            startActivity(new Intent(getApplicationContext(), FastWaitForContActivity.class));
                            finish();
                        }, 1000);
                    }
                    else
                    {
                        new Handler().postDelayed(() -> {
                            Toast.makeText(getBaseContext(), getString(R.string.fast_wrong_pass), Toast.LENGTH_LONG).show();
                            if (pd.isShowing())
                                pd.dismiss();
                        }, 1100);
                    }
                }
                else
                {
                    new Handler().postDelayed(() -> {
                        Toast.makeText(getBaseContext(), getString(R.string.fast_no_user), Toast.LENGTH_LONG).show();
                        if (pd.isShowing())
                            pd.dismiss();
                    }, 900);
                }
            }


        });
        signup.setOnClickListener(view -> startActivityForResult(new Intent(getApplicationContext(), FastSignUpActivity.class),
                FastConsts.REQSIGNUP));
        // On first run the agreement screen opens on top; its answer arrives in onActivityResult
        // under AGT_REQUEST_CODE.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FastConsts.AGT_ACCEPTED, false))
            startActivityForResult(new Intent(this, FastAcceptAgreementActivity.class), FastConsts.AGT_REQUEST_CODE);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FastConsts.AGT_REQUEST_CODE)
        {
            // Any result other than RESULT_OK, such as the agreement screen being closed without
            // the button, also closes login.
            if (resultCode == RESULT_OK)
            {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(FastConsts.AGT_ACCEPTED, true)
                        .apply();
            }
            else finish();
        }
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 for 10000 iterations and a 256-bit output, giving a 32-byte key;
     * the finally block clears the spec's password copy even if the factory throws.
     */
    private static byte[] derivePasswordKey(String password, byte[] salt) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 256);
        try
        {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        }
        finally
        {
            spec.clearPassword();
        }
    }

    /**
     * A fresh 16-byte random salt makes each call's result differ for the same password; the
     * output is "pbkdf2:", 24 Base64 characters of salt, ":" and 44 Base64 characters of key.
     */
    private static String hashPassword(String password)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try
        {
            return PASSWORD_HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(derivePasswordKey(password, salt), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            // Wrapped in an unchecked exception so callers need no handling; it occurs only if the
            // platform lacks the algorithm.
            throw new IllegalStateException(e);
        }
    }

    private static boolean passwordMatches(String password, String stored)
    {
        // A value without the prefix is treated as plain text from before hashing.
        if (!stored.startsWith(PASSWORD_HASH_PREFIX))
            return password.equals(stored);
        // The Base64 alphabet has no colon, so a well-formed value splits into exactly salt and
        // key.
        String[] parts = stored.substring(PASSWORD_HASH_PREFIX.length()).split(":");
        if (parts.length != 2)
            return password.equals(stored);
        try
        {
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
            // MessageDigest.isEqual compares the full arrays in constant time rather than stopping
            // at the first differing byte.
            return MessageDigest.isEqual(expected, derivePasswordKey(password, salt));
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            // Malformed Base64 falls back to comparing the password with the whole stored string.
            return password.equals(stored);
        }
    }


}
