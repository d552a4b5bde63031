/*
 * Drives the agreement, sign-up, login and content screens under Robolectric. Each screen is
 * started from the intent the screen before it started, and results are handed back with
 * receiveResult. The screens and the tests share the app's default preferences: tests seed the
 * accepted flag or an account there and read back what the screens stored. Timed steps are driven
 * by advancing the main looper with idleFor, so each delay is checked one millisecond short and
 * then reached.
 */
package com.velvanix.rambala;

import static com.velvanix.rambala.AppStartTest.idleFor;
import static com.velvanix.rambala.AppStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The agreement, sign-up, login and content screens, each reached through the intents of the
 * screen before it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest
{
    /**
     * The agreement flag and the stored account live here, so a test can seed them before building
     * a screen and check them afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets both fields before the click so the button's handler reads the new text. The handler's
     * own checks run inside performClick, while anything it delays waits for idleFor.
     */
    private static void fill(Activity screen, int mail, String email, int pass, String password, int button)
    {
        ((EditText) screen.findViewById(mail)).setText(email);
        ((EditText) screen.findViewById(pass)).setText(password);
        screen.findViewById(button).performClick();
    }

    private FastLogInActivity loginWithAgreementAccepted()
    {
        // The flag has to be stored before the build, or login starts the agreement gate for a
        // result, as the first test shows.
        prefs.edit().putBoolean(FastConsts.AGT_ACCEPTED, true).commit();
        // setup() runs the lifecycle through resume, so the flag has been read when get() returns.
        return Robolectric.buildActivity(FastLogInActivity.class).setup().get();
    }

    /**
     * Clicks the first ClickableSpan over the first character of the label, as a tap on that word
     * would. The text must be a Spanned, and a label with no span over it makes the [0] index
     * throw.
     */
    private static void clickSpan(TextView text, String label)
    {
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(label);
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void loginOpensTheAgreementGateUntilAccepted() throws Exception
    {
        FastLogInActivity login = Robolectric.buildActivity(FastLogInActivity.class).setup().get();
        // Reading the request removes it from the shadow's queue, so each later getNext call sees
        // only the next screen started.
        ShadowActivity.IntentForResult gate = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FastConsts.AGT_REQUEST_CODE, gate.requestCode);
        // start builds the class that the intent's component names and passes the intent in, as
        // Android would.
        FastAcceptAgreementActivity agreement = start(gate.intent);
        assertEquals("Welcome to Rambala!", ((TextView) agreement.findViewById(R.id.tvHi)).getText().toString());

        TextView sentence = agreement.findViewById(R.id.tvAcceptAgt);
        clickSpan(sentence, agreement.getString(R.string.fast_terms));
        Intent terms = shadowOf(agreement).getNextStartedActivityForResult().intent;
        assertEquals(FastReadAgreementActivity.class.getName(), terms.getComponent().getClassName());
        // The -1 default makes a missing extra fail here rather than match by chance.
        assertEquals(FastConsts.AGT_TYPE_TERMS_OF_USE, terms.getIntExtra(FastConsts.AGT_TYPE, -1));
        clickSpan(sentence, agreement.getString(R.string.fast_conf));
        assertEquals(FastConsts.AGT_TYPE_PRIVACY_POLICY,
                shadowOf(agreement).getNextStartedActivityForResult().intent.getIntExtra(FastConsts.AGT_TYPE, -1));

        agreement.findViewById(R.id.btnGo).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        // The agreement's result code is handed to login with the same intent that login started,
        // and login then stores the accepted flag.
        shadowOf(login).receiveResult(gate.intent, shadowOf(agreement).getResultCode(), null);
        assertTrue(prefs.getBoolean(FastConsts.AGT_ACCEPTED, false));
        assertFalse(login.isFinishing());
        // A login built after acceptance starts nothing for a result, so the gate appears only
        // until the flag is stored.
        assertNull(shadowOf(Robolectric.buildActivity(FastLogInActivity.class).setup().get())
                .getNextStartedActivityForResult());
    }

    @Test
    public void leavingTheGateFinishesLoginAndTwoBackPressesCloseTheApp()
    {
        FastLogInActivity login = Robolectric.buildActivity(FastLogInActivity.class).setup().get();
        Intent gate = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled gate, as when the agreement is left without accepting, finishes login.
        shadowOf(login).receiveResult(gate, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());

        FastAcceptAgreementActivity agreement = Robolectric.buildActivity(FastAcceptAgreementActivity.class).setup().get();
        agreement.onBackPressed();
        assertEquals(agreement.getString(R.string.fast_back), ShadowToast.getTextOfLatestToast());
        // After exactly BACKPRESSDELAY the window has closed, so the next press only shows the
        // toast again. The press right after it falls inside the new window and finishes.
        idleFor(FastConsts.BACKPRESSDELAY);
        agreement.onBackPressed();
        assertFalse(agreement.isFinishing());
        agreement.onBackPressed();
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void readerShowsTheChosenAgreementFilledInAndGoesUp() throws Exception
    {
        // Each row holds the type extra as text, the expected title and a heading the page must
        // contain. An empty first cell means no extra at all, which checks the reader's default of
        // Terms of Use.
        String[][] cases = {{"1", "Privacy Policy", "RAMBALA PRIVACY POLICY"}, {"", "Terms of Use", "RAMBALA TERMS OF USE"}};
        for (String[] c : cases)
        {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastReadAgreementActivity.class);
            if (!c[0].isEmpty())
                intent.putExtra(FastConsts.AGT_TYPE, Integer.parseInt(c[0]));
            AppCompatActivity reader = start(intent);
            assertEquals(c[1], reader.getSupportActionBar().getTitle().toString());
            // The page is set by loadDataWithBaseURL, which the shadow records without rendering,
            // so the HTML is read back from there.
            String html = shadowOf((android.webkit.WebView) reader.findViewById(R.id.wvAgt)).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains(c[2]));
            assertTrue(html.contains("Last updated: 8 February 2020"));
            assertTrue(html.contains("Rambala"));
            // No APP_ token may remain, which is how the page is checked as filled in.
            assertFalse(html.contains("APP_"));
            // The Up button arrives as the android.R.id.home item; handling it returns true and
            // closes the reader.
            assertTrue(reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertTrue(reader.isFinishing());
        }
    }

    @Test
    public void signUpSavesTheHashedAccountThatLoginAccepts() throws Exception
    {
        FastLogInActivity login = loginWithAgreementAccepted();
        login.findViewById(R.id.signup).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FastConsts.REQSIGNUP, request.requestCode);
        FastSignUpActivity signUp = start(request.intent);
        fill(signUp, R.id.signup_mail, "ann@example.com", R.id.signup_pass, "secret", R.id.btn_signup);
        // The account is stored during the click: the email as typed, and the password with a
        // pbkdf2: prefix, so not as entered.
        assertEquals("ann@example.com", prefs.getString(FastConsts.LOGIN, ""));
        assertTrue(prefs.getString(FastConsts.PASSWORD, "").startsWith("pbkdf2:"));
        // Sign-up closes exactly 1500 ms after the click: it is still open at 1499 ms and closes
        // one millisecond later.
        idleFor(1499);
        assertFalse(signUp.isFinishing());
        idleFor(1);
        assertTrue(signUp.isFinishing());

        // Login never got a result from sign-up and finds the account in preferences. After 1000
        // ms it starts the content screen and finishes.
        fill(login, R.id.login_mail, "ann@example.com", R.id.login_pass, "secret", R.id.btn_login);
        idleFor(1000);
        assertEquals(FastWaitForContActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpLinkCloses()
    {
        FastSignUpActivity signUp = Robolectric.buildActivity(FastSignUpActivity.class).setup().get();
        signUp.findViewById(R.id.login).performClick();
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void badFieldsShowTheirErrorsOnBothScreens()
    {
        // Login is built with the agreement accepted so no gate opens; both screens then go
        // through the same steps with their own field ids.
        Activity[] screens = {loginWithAgreementAccepted(), Robolectric.buildActivity(FastSignUpActivity.class).setup().get()};
        int[][] ids = {{R.id.login_mail, R.id.login_pass, R.id.btn_login}, {R.id.signup_mail, R.id.signup_pass, R.id.btn_signup}};
        for (int i = 0; i < 2; i++)
        {
            Activity screen = screens[i];
            EditText mail = screen.findViewById(ids[i][0]);
            EditText pass = screen.findViewById(ids[i][1]);
            fill(screen, ids[i][0], "not-an-email", ids[i][1], "", ids[i][2]);
            assertEquals(screen.getString(R.string.fast_bad_mail), mail.getError().toString());
            assertEquals(screen.getString(R.string.fast_bad_pass), pass.getError().toString());
            // An empty email is also rejected, while a one-character password passes and its
            // earlier error is cleared.
            fill(screen, ids[i][0], "", ids[i][1], "x", ids[i][2]);
            assertEquals(screen.getString(R.string.fast_bad_mail), mail.getError().toString());
            assertNull(pass.getError());
            // Both screens share the preferences, so on the second pass this shows that neither
            // screen stored an account from bad input.
            assertNull(prefs.getString(FastConsts.LOGIN, null));
        }
    }

    @Test
    public void loginAnswersUnknownEmailAndWrongPasswordAndRehashesAPlainOne()
    {
        // The seeded password is plain text, without the pbkdf2: prefix that sign-up writes.
        prefs.edit().putString(FastConsts.LOGIN, "ann@example.com").putString(FastConsts.PASSWORD, "plain").commit();
        FastLogInActivity login = loginWithAgreementAccepted();
        fill(login, R.id.login_mail, "bob@example.com", R.id.login_pass, "plain", R.id.btn_login);
        idleFor(900);
        // An email that is not stored gets the no-user toast by 900 ms.
        assertEquals(login.getString(R.string.fast_no_user), ShadowToast.getTextOfLatestToast());
        fill(login, R.id.login_mail, "ann@example.com", R.id.login_pass, "wrong", R.id.btn_login);
        idleFor(1100);
        assertEquals(login.getString(R.string.fast_wrong_pass), ShadowToast.getTextOfLatestToast());
        // The stored email with another password gets the wrong-password toast and starts no
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        fill(login, R.id.login_mail, "ann@example.com", R.id.login_pass, "plain", R.id.btn_login);
        // The plain password is accepted, and during the click the stored value is replaced by a
        // pbkdf2: hash.
        assertTrue(prefs.getString(FastConsts.PASSWORD, "").startsWith("pbkdf2:"));
        idleFor(1000);
        assertTrue(login.isFinishing());
    }

    @Test
    public void contentScreenClosesItself15050msAfterResuming()
    {
        // Only create and start run here, so the clock can be read just before resume starts the
        // timer.
        ActivityController<FastWaitForContActivity> controller = Robolectric.buildActivity(FastWaitForContActivity.class).create().start();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
        long resumed = SystemClock.uptimeMillis();
        controller.resume();
        // Idles to 15049 ms after the reading taken before resume. For example, with reading R and
        // current time U, it runs R + 15049 - U ms; the final millisecond then reaches 15050.
        idleFor(resumed + 15049 - SystemClock.uptimeMillis());
        assertFalse(controller.get().isFinishing());
        idleFor(1);
        assertTrue(controller.get().isFinishing());
    }
}
