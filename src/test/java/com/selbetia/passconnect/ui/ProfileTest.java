/*
 * Edits the signed-in consumer's profile and checks both what the server stores and which alert a
 * refused save raises. open signs in and waits until the screen has loaded the consumer; set types
 * into a field by id. save clears recorded alerts, taps the save item and returns the title of the
 * alert raised at once, or null. Refusals come straight from the save check, so their titles can
 * be read at once. The success alert arrives after the server call and is waited for.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.constants.LocaleData;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** Job 31: editing the profile, and the mistakes its save checks for. */
public class ProfileTest extends ServerTest {

    private static ProfileEditActivity open() throws InterruptedException {
        signIn();
        ProfileEditActivity activity = launch(ProfileEditActivity.class, null);
        // consumer is filled by a background load. Waiting for it means the fields show server
        // values before the test edits them.
        waitFor(() -> activity.consumer != null);
        return activity;
    }

    private static void set(ProfileEditActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Saves and gives the title of the alert that answers. */
    private static String save(ProfileEditActivity activity) {
        // Earlier alerts are dropped so a stale title can't pass for the answer to this save.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Null when the save raised no alert at once.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void loadsEditsAndSavesWithTheBirthdaySetOnce() throws Exception {
        ProfileEditActivity activity = open();
        assertEquals("Dana", ((EditText) activity.findViewById(R.id.text_first_name)).getText().toString());
        assertEquals(Locale.US, activity.countrySpinner.getSelectedItem());
        set(activity, R.id.text_first_name, "Dee");
        set(activity, R.id.text_cell_phone, "(555) 765-4321");
        activity.birthdayField.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so (1990, 4, 17) is 17 May and shows as "5/17/1990".
        // Idling lets the date-set callback fill the field.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5/17/1990", activity.birthdayField.getText().toString());
        // Unlike save, this waits, because the success alert appears only after the server has
        // stored the profile.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        String done = activity.getString(R.string.edit_profile_success_title);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        PMConsumer saved = (PMConsumer) call(l -> PassMarketConsumerAPI.getConsumer(l));
        assertEquals("Dee", saved.getFirstName());
        assertEquals("(555) 765-4321", saved.getCellPhone());
        assertEquals(1990, saved.getBirthday().getYear());

        // Reopening shows the stored birthday. The field has no click listener, so once a birthday
        // is set it can't be changed here.
        ProfileEditActivity again = open();
        assertEquals("5/17/1990", again.birthdayField.getText().toString());
        assertFalse(again.birthdayField.hasOnClickListeners());
    }

    @Test
    public void saveRefusesBadPostalCodesPhonesAndEmail() throws Exception {
        ProfileEditActivity activity = open();
        set(activity, R.id.text_postal_code, "9410");
        assertEquals(activity.getString(R.string.edit_profile_error_invalid_postal_code_title), save(activity));
        // The +1 skips one entry before the countries in the spinner, so the position matches the
        // index of Canada in STATES_BY_COUNTRY key order.
        activity.countrySpinner.setSelection(1 + new java.util.ArrayList<>(LocaleData.STATES_BY_COUNTRY.keySet()).indexOf(Locale.CANADA));
        ShadowLooper.idleMainLooper();
        // Picking Canada makes the postal field uppercase text. "K1A 0B" is one character short
        // and is refused.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, ((EditText) activity.findViewById(R.id.text_postal_code)).getInputType());
        set(activity, R.id.text_postal_code, "K1A 0B");
        assertEquals(activity.getString(R.string.edit_profile_error_invalid_postal_code_title), save(activity));
        set(activity, R.id.text_postal_code, "K1A 0B1");
        set(activity, R.id.text_home_phone, "555 123");
        assertEquals(activity.getString(R.string.edit_profile_error_invalid_home_phone_title), save(activity));
        set(activity, R.id.text_home_phone, "");
        set(activity, R.id.text_work_phone, "123456789");
        assertEquals(activity.getString(R.string.edit_profile_error_invalid_work_phone_title), save(activity));
        set(activity, R.id.text_work_phone, "");
        set(activity, R.id.text_email, "dana.example.com");
        assertEquals(activity.getString(R.string.edit_profile_error_invalid_email_title), save(activity));
    }
}
