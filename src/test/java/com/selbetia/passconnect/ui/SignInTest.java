/*
 * Drives the sign-in screens end to end against the test server: the phone screen, the password
 * screen, registration, verification, setting a new password, Facebook sign-in, sign-out and the
 * gate in front of screens that need a signed-in person. Each test launches one screen at a time
 * and waits for the intent that screen starts. It then launches the next screen from that intent.
 * Results are handed back by hand, innermost screen first, so each parent's onActivityResult runs
 * in the same order as on a device. The small helpers at the end type into fields, click buttons,
 * wait for dialogs and pass results up the chain.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;
import com.tsc.passconnect.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

/** Jobs 5-12: signing in, registering, verifying, passwords, Facebook, signing out, the gate. */
public class SignInTest extends ServerTest {

    /** The merchant selected in Find stays for the process: later tests start without one. */
    @After
    public void forgetSelectedMerchant() throws Exception {
        // selectedAccount is read as a static field, so set(null, null) clears it without an
        // instance. If the field is renamed, getDeclaredField throws NoSuchFieldException and
        // every test in the class fails in this teardown.
        Field selected = SearchActivity.class.getDeclaredField("selectedAccount");
        selected.setAccessible(true);
        selected.set(null, null);
    }

    // ---------------------------------------- the jobs

    @Test
    public void signsInWithPhoneAndPasswordCreatingLoyaltyPassAndFavoritingSelectedMerchant() throws Exception {
        // Opens Find with the center_of_market extra set. The loop below waits until the adapter
        // has at least one merchant.
        SearchActivity search = launch(SearchActivity.class, new Intent().putExtra("center_of_market", true));
        waitFor(() -> search.adapter.getCount() > 0);
        for (int i = 0; i < search.adapter.getCount(); i++) {
            // Only acct-2 is opened, so it becomes the selected merchant that sign-in is expected
            // to favorite. If acct-2 is not listed, nothing is started and the assertion below
            // fails on a null intent.
            if ("acct-2".equals(search.adapter.getItem(i).getAccountId())) {
                search.openAccount(search.adapter.getItem(i));
            }
        }
        assertEquals(AccountDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        String phone = newConsumer();
        LoginActivity login = launch(LoginActivity.class, null);
        // newConsumer has already verified this phone with password secret1, so the password
        // screen logs straight in without opening a register or verify screen.
        Intent request = enterPhone(login, phone);
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, request);
        type(password, R.id.text_password, "secret1");
        click(password, R.id.btn_log_in);
        // The password screen finishes on success, and its result is delivered to login, which
        // then finishes itself with RESULT_OK.
        returnResult(login, request, password);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        // The new consumer had no passes, so a first pass of type LOYALTY shows that signing in
        // created one.
        assertEquals(PMTypes.PassType.LOYALTY, MainApp.getInstance().getConsumerPasses()[0].getPassTemplateType());
        // Reads the favorites from the server rather than from MainApp. This proves the selected
        // merchant was stored, not just cached.
        String[] favorites = (String[]) call(l -> PassMarketConsumerAPI.getFavoriteAccountIds("agency-1", l));
        assertEquals(Arrays.asList("acct-2"), Arrays.asList(favorites));
    }

    @Test
    public void registersNewPhone() throws Exception {
        // A fresh, never-registered phone, so the password screen sends it on to registration by
        // itself.
        String phone = newPhone();
        LoginActivity login = launch(LoginActivity.class, null);
        Intent toPassword = enterPhone(login, phone);
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, toPassword);
        // Nothing is clicked on the password screen: the register screen is started on its own for
        // an unknown phone.
        Intent toRegister = awaitStarted();
        LoginRegisterActivity register = launch(LoginRegisterActivity.class, toRegister);
        click(register, R.id.btn_verify);
        // The message is formatted with the phone number. If the text does not match exactly,
        // assertDialog keeps waiting.
        okDialog(register.getString(R.string.login_verify_verification_sent_message, phone));
        enterCodeAndPassword(register, awaitStarted(), phone);
        // Results unwind innermost first: register to password, then password to login. Reversing
        // the order would deliver to login before password has finished.
        returnResult(password, toRegister, register);
        returnResult(login, toPassword, password);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        // The consumer's first pass is keyed on the phone number that was just registered.
        assertEquals(phone, MainApp.getInstance().getConsumerPasses()[0].getExternalIdentifier());
    }

    @Test
    public void verifiesUnverifiedAccount() throws Exception {
        String phone = newPhone();
        // The phone is registered but never verified, so the password screen routes to
        // LoginVerifyActivity instead of registration.
        call(l -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, l));
        LoginActivity login = launch(LoginActivity.class, null);
        Intent toPassword = enterPhone(login, phone);
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, toPassword);
        Intent toVerify = awaitStarted();
        assertEquals(LoginVerifyActivity.class.getName(), toVerify.getComponent().getClassName());
        LoginVerifyActivity verify = launch(LoginVerifyActivity.class, toVerify);
        // Keeps the code issued at registration, so the test can show that Verify asks the server
        // for a new one.
        String first = server.getVerificationCode(phone);
        click(verify, R.id.btn_verify);
        okDialog(verify.getString(R.string.login_verify_verification_sent_message, phone));
        assertNotEquals(first, server.getVerificationCode(phone));
        // The verify screen is the parent here, so the code and password results come back to it,
        // not to the password screen.
        enterCodeAndPassword(verify, awaitStarted(), phone);
        returnResult(password, toVerify, verify);
        returnResult(login, toPassword, password);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void forgotPasswordResetsItAndSignsIn() throws Exception {
        String phone = newConsumer();
        // Starts directly on the password screen, with the phone passed in the same extra that
        // LoginActivity sets.
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, new Intent().putExtra("phone_number", phone));
        click(password, R.id.btn_forgot_password);
        okDialog(password.getString(R.string.login_verify_verification_sent_message, phone));
        Intent toCode = awaitStarted();
        // The default is true, so this check passes only if the password screen put new_user=false
        // on the code screen's intent.
        assertFalse(toCode.getBooleanExtra("new_user", true));
        enterCodeAndPassword(password, toCode, phone);
        // The password screen finishes itself once the set-password result comes back to it.
        waitFor(password::isFinishing);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void resendsCode() throws Exception {
        String phone = newPhone();
        // The phone is registered but not verified, so the server holds a code for it before any
        // screen opens.
        call(l -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, l));
        String first = server.getVerificationCode(phone);
        LoginEnterVerificationActivity code = launch(LoginEnterVerificationActivity.class, new Intent().putExtra("phone_number", phone));
        click(code, R.id.btn_resend_verification);
        okDialog(code.getString(R.string.login_verify_verification_sent_message, phone));
        assertNotEquals(first, server.getVerificationCode(phone));
        // Types the newly issued code, which differs from the first one, as checked just above.
        type(code, R.id.text_verification_code, server.getVerificationCode(phone));
        click(code, R.id.btn_continue);
        // The code screen does not check the code itself. It forwards the typed code in
        // verification_code to the next screen.
        assertEquals(server.getVerificationCode(phone), awaitStarted().getStringExtra("verification_code"));
    }

    @Test
    public void signsInWithFacebookFromRegisterScreenThenFromPasswordScreen() throws Exception {
        String phone = newPhone();
        LoginActivity login = launch(LoginActivity.class, null);
        Intent toPassword = enterPhone(login, phone);
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, toPassword);
        Intent toRegister = awaitStarted();
        LoginRegisterActivity register = launch(LoginRegisterActivity.class, toRegister);
        // Facebook sign-in on the register screen finishes that screen with a token result instead
        // of sending a code.
        click(register, R.id.fb_login_button);
        assertTrue(shadowOf(register).getResultIntent().getStringExtra("facebook_token").startsWith("fb-"));
        returnResult(password, toRegister, register);
        returnResult(login, toPassword, password);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        // Keeps the consumer id from the first Facebook sign-in, so the second sign-in can be
        // shown to reach the same consumer.
        String consumerId = PreferenceManager.getDefaultSharedPreferences(login).getString("consumer_id", null);

        // The Facebook account given a phone: its password screen offers only Facebook
        call(l -> PassMarketConsumerAPI.updateConsumer(new PMConsumer().setPrimaryPhone(phone), l));
        // Logs out so that the second pass through the phone screen starts from signed-out.
        MainApp.getInstance().logOut();
        login = launch(LoginActivity.class, null);
        toPassword = enterPhone(login, phone);
        password = launch(LoginPasswordActivity.class, toPassword);
        // For a consumer created through Facebook, the password button is hidden and only the
        // Facebook button is offered.
        assertFalse(password.findViewById(R.id.btn_log_in).isShown());
        click(password, R.id.fb_login_button);
        // The password screen returns straight to login, with no register screen in between this
        // time.
        returnResult(login, toPassword, password);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        assertEquals(consumerId, PreferenceManager.getDefaultSharedPreferences(login).getString("consumer_id", null));
    }

    @Test
    public void logsOutFromProfile() throws Exception {
        signIn();
        // Taken before logging out, because the push registration is looked up on the server by
        // this device id.
        String deviceId = PassMarketConsumerAPI.getDeviceId().toString();
        MainApp.getInstance().registerGcm();
        // Push registration runs in the background, so the test waits until the server has
        // recorded it before signing out.
        waitFor(() -> server.getPushRegistration(deviceId) != null);
        ProfileEditActivity profile = launch(ProfileEditActivity.class, null);
        waitFor(() -> MainApp.getInstance().getConsumerPasses() != null);
        click(profile, R.id.text_log_out);
        // Clicking log out finishes the profile screen synchronously, so no wait is needed.
        assertTrue(profile.isFinishing());
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
        assertNull(MainApp.getInstance().getConsumerPasses());
        // Logging out also removes the device's push registration from the server, which happens
        // asynchronously.
        waitFor(() -> server.getPushRegistration(deviceId) == null);
        Intent toLogin = nextStarted();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Clears earlier toasts. A null toast below then proves that a login screen opened by
        // log-out shows no toast, unlike the gate's login screen.
        ShadowToast.reset();
        launch(LoginActivity.class, toLogin);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gateSendsSignedOutToSignInThenOnToTheScreen() throws Exception {
        // Loyalty needs a signed-in person, so when signed out it finishes at once and starts the
        // login screen.
        assertTrue(launch(LoyaltyActivity.class, null).isFinishing());
        Intent toLogin = nextStarted();
        LoginActivity login = launch(LoginActivity.class, toLogin);
        // A login screen opened by the gate explains itself with login_toast.
        assertEquals(login.getString(R.string.login_toast), ShadowToast.getTextOfLatestToast());
        // No consumer is created in this test, so it depends on the server already knowing
        // 5551234567 with password secret1.
        Intent request = enterPhone(login, "5551234567");
        LoginPasswordActivity password = launch(LoginPasswordActivity.class, request);
        type(password, R.id.text_password, "secret1");
        click(password, R.id.btn_log_in);
        returnResult(login, request, password);
        assertTrue(login.isFinishing());
        // After signing in, the login screen goes on to the screen the gate stopped, carried in
        // the intent it was given.
        assertEquals(LoyaltyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---------------------------------------- mistakes

    @Test
    public void phoneAndPasswordMistakes() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        // Nine digits, one short of the ten-digit phones used elsewhere, so the phone screen
        // rejects it.
        type(login, R.id.text_phone, "555123456");
        click(login, R.id.btn_log_in_register);
        assertDialog(login.getString(R.string.login_error_invalid_phone_message));
        // A rejected phone starts nothing, so there is no intent to take.
        assertNull(nextStarted());

        LoginPasswordActivity password = launch(LoginPasswordActivity.class, new Intent().putExtra("phone_number", "5551234567"));
        // Clicking with an empty password field gives the invalid-password dialog without a server
        // call.
        click(password, R.id.btn_log_in);
        assertDialog(password.getString(R.string.login_error_invalid_password_message));
        type(password, R.id.text_password, "wrong-password");
        click(password, R.id.btn_log_in);
        // A wrong password is reported with the general connection-error message. OK dismisses it
        // and leaves the screen open.
        okDialog(password.getString(R.string.common_error_connection_message));
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
        assertFalse(password.isFinishing());
    }

    @Test
    public void codeAndNewPasswordMistakes() throws Exception {
        LoginEnterVerificationActivity code = launch(LoginEnterVerificationActivity.class, new Intent().putExtra("phone_number", "5551234567"));
        // Five digits, one fewer than the six-digit code used below, so the code is rejected
        // locally and nothing is started.
        type(code, R.id.text_verification_code, "12345");
        click(code, R.id.btn_continue);
        assertDialog(code.getString(R.string.login_enter_verification_error_invalid_message));
        assertNull(nextStarted());

        // Starts directly on the set-password screen, with a phone and a code, so only the
        // password checks are exercised.
        LoginSetPasswordActivity set = launch(LoginSetPasswordActivity.class, new Intent().putExtra("phone_number", "5551234567")
                .putExtra("verification_code", "123456"));
        // "abc12" is five characters and both fields match, so only the length rule can fail here.
        type(set, R.id.text_password_1, "abc12");
        type(set, R.id.text_password_2, "abc12");
        click(set, R.id.btn_log_in);
        assertDialog(set.getString(R.string.login_set_password_error_too_short));
        // Both fields are set before the click, and they differ, so the mismatch message is
        // expected.
        type(set, R.id.text_password_2, "abc1234");
        type(set, R.id.text_password_1, "abc123");
        click(set, R.id.btn_log_in);
        assertDialog(set.getString(R.string.login_set_password_error_mismatch));
        assertFalse(set.isFinishing());
    }

    // ---------------------------------------- steps

    static String newPhone() {
        // nextInt(9000000) returns 0 to 8999999, so adding 1000000 always gives a seven-digit
        // number. For example, 0 gives "4151000000", and every result is ten characters long.
        return "415" + (1000000 + new Random().nextInt(9000000));
    }

    /** A verified consumer with password secret1 and no passes. */
    static String newConsumer() throws Exception {
        // Registers and verifies through the API, skipping the screens. The verification code is
        // read back from the test server.
        String phone = newPhone();
        call(l -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, l));
        call(l -> PassMarketConsumerAPI.verify(phone, new PMSetPasswordRequest().setPassword("secret1").setCode(server.getVerificationCode(phone)), l));
        return phone;
    }

    /** Enters the phone on the first sign-in screen: the started password screen's intent. */
    private static Intent enterPhone(LoginActivity login, String phone) throws Exception {
        // Typing and clicking happen on the main looper. The password screen's intent is then
        // awaited, because starting it may wait on work in the background.
        type(login, R.id.text_phone, phone);
        click(login, R.id.btn_log_in_register);
        Intent intent = awaitStarted();
        // Checks both the target class and the phone extra, so callers can launch
        // LoginPasswordActivity from the returned intent without checking again.
        assertEquals(LoginPasswordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(phone, intent.getStringExtra("phone_number"));
        return intent;
    }

    /** Enters the code sent to the phone and a new password; hands the result back to parent. */
    private static void enterCodeAndPassword(Activity parent, Intent toCode, String phone) throws Exception {
        // toCode is whatever intent the parent started for the code screen. That lets the same
        // steps serve registration, verification and forgotten password.
        LoginEnterVerificationActivity code = launch(LoginEnterVerificationActivity.class, toCode);
        type(code, R.id.text_verification_code, server.getVerificationCode(phone));
        click(code, R.id.btn_continue);
        Intent toSet = awaitStarted();
        LoginSetPasswordActivity set = launch(LoginSetPasswordActivity.class, toSet);
        // Both fields get the same eight-character password, so neither the length rule nor the
        // mismatch rule stops it.
        type(set, R.id.text_password_1, "newpass1");
        type(set, R.id.text_password_2, "newpass1");
        click(set, R.id.btn_log_in);
        // Setting the password calls the server, so the screen finishes only after that reply
        // arrives.
        waitFor(set::isFinishing);
        // Unwinds set to code first, then code to the parent. The code screen must see the result
        // before it can finish and report to the parent.
        returnResult(code, toSet, set);
        returnResult(parent, toCode, code);
    }

    private static Intent awaitStarted() throws Exception {
        // peekNextStartedActivity does not remove the intent, so it can be polled until one
        // appears and then taken by nextStarted.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener synchronously on the calling thread.
        activity.findViewById(id).performClick();
    }

    /** Waits until the screen finishes, then hands its result to the screen that started it. */
    private static void returnResult(Activity parent, Intent request, Activity child) throws Exception {
        // Waits until the child has called finish. Only then are its result code and result intent
        // final.
        waitFor(child::isFinishing);
        // Calls the parent's onActivityResult with the child's result, as the framework would when
        // the child closes.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static AlertDialog assertDialog(String message) throws Exception {
        // Polls until the newest alert dialog is showing with exactly this message. String.valueOf
        // turns a null message into the text "null", so a dialog with no message never matches.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Reads the latest dialog again after the wait. This is the same dialog that matched,
        // provided no newer one has been shown since.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void okDialog(String message) throws Exception {
        // Presses the positive button, which dismisses the dialog and runs whatever the screen
        // attached to OK.
        assertDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
