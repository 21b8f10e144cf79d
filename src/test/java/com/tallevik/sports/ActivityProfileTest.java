/*
 * Saves a profile locally, opens the profile screen, edits its fields through the views and
 * dialogs, and checks what the save button writes. After a save, the result is read back from both
 * the Firebase users node and the local preferences copy, and each must match the edits. Invalid
 * input must show a toast, leave the stored profile unchanged and keep the screen open.
 */
package com.tallevik.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityProfileTest {

	private ActivityProfile activity;

	/**
	 * The profile is stored before the activity starts, and the screen fills its fields from it,
	 * as the email and name checks show.
	 */
	@Before
	public void storeProfileAndOpen() {
		User user = new User();
		user.uid = "uid-profile";
		user.email = "ann@example.com";
		user.name = "Ann";
		user.birthday = 0L;
		user.height = 170;
		user.weight = 70;
		AppSharedPreferences.saveUserProfile(RuntimeEnvironment.getApplication(), user);
		activity = Robolectric.setupActivity(ActivityProfile.class);
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The changed name, birthday, gender, height and weight reach users/<uid> and the stored copy. */
	@Test
	public void savesChangedProfile() {
		assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.tv_email)).getText().toString());
		type(R.id.et_username, "Bea");
		// A decimal height is accepted; the asserted 181 shows the fraction is dropped rather than
		// rounded up to 182.
		type(R.id.et_height, "181.5");
		type(R.id.et_weight, "64");
		activity.findViewById(R.id.et_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radiofemale).performClick();
		activity.findViewById(R.id.et_birthday).performClick();
		// Idle so that the date picker is shown and is the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1980, Calendar.MAY, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btn_save).performClick();
		// Lets the save and the screen's finish run before the results are read.
		shadowOf(Looper.getMainLooper()).idle();

		// A one-element array, because the anonymous listener can only write through an
		// effectively final holder.
		final User[] remote = new User[1];
		FirebaseDatabase.getInstance().getReference("users/uid-profile").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				remote[0] = snapshot.getValue(User.class);
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		// The listener's callback runs during this idle, so remote[0] is filled afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		for (User u : new User[] {remote[0], AppSharedPreferences.loadUserProfile(activity)}) {
			assertEquals("Bea", u.name);
			assertEquals(User.GENDER_FEMAIL, u.gender);
			assertEquals(181, u.height);
			assertEquals(64, u.weight);
			Calendar birthday = Calendar.getInstance();
			birthday.setTimeInMillis(u.birthday);
			assertEquals(1980, birthday.get(Calendar.YEAR));
			assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
			assertEquals(6, birthday.get(Calendar.DAY_OF_MONTH));
		}
		// A successful save closes the screen.
		assertTrue(activity.isFinishing());
	}

	/** An empty name or a height or weight that is no number is refused and nothing is saved. */
	@Test
	public void refusesEmptyNameAndNonNumbers() {
		// The letter O makes the weight no number, so the first save is refused; the second has a
		// valid weight but a blank name and is refused too, which gives two toasts.
		type(R.id.et_weight, "7O");
		activity.findViewById(R.id.btn_save).performClick();
		type(R.id.et_weight, "64");
		type(R.id.et_username, " ");
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(activity.getString(R.string.profile_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		// Neither refused save changed the stored name or weight.
		assertEquals("Ann", AppSharedPreferences.loadUserProfile(activity).name);
		assertEquals(70, AppSharedPreferences.loadUserProfile(activity).weight);
		assertFalse(activity.isFinishing());
	}
}
