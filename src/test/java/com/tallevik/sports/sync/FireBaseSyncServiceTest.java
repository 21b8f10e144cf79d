package com.tallevik.sports.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;
import com.tallevik.sports.DataTestSupport;
import com.tallevik.sports.firebase.User;
import com.tallevik.sports.share.AppSharedPreferences;
import com.tallevik.sports.utility.DataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class FireBaseSyncServiceTest {

	/** At start: this phone's claims are released, the profile is read, an unsynced item is uploaded, a deleted one deleted. */
	@Test
	public void startReleasesClaimsUploadsAndDeletes() throws Exception {
		Context ctx = DataTestSupport.signIn();
		User remote = new User();
		remote.uid = DataTestSupport.UID;
		remote.name = "Ann";
		remote.currentMinHR = 55;
		FirebaseDatabase.getInstance().getReference("users/u1").setValue(remote);
		DataItem claimed = DataTestSupport.item("claimed", 1, "n1", 1, 60000);
		claimed.nowRecording = true;
		claimed.isSync = true;
		DataTestSupport.store(ctx, claimed);
		DataTestSupport.store(ctx, DataTestSupport.item("unsynced", 1, "n2", 2, 60000));
		DataItem deleted = DataTestSupport.item("deleted", 1, "n3", 3, 60000);
		deleted.isDeleted = true;
		DataTestSupport.store(ctx, deleted);
		DataItem other = DataTestSupport.item("other", 1, "n4", 4, 60000);
		other.phone = "phone-2";
		FirebaseDatabase.getInstance().getReference("datasets/other").setValue(other);
		DataTestSupport.report("").mkdirs();
		try (FileWriter w = new FileWriter(DataTestSupport.report("n2_sleep.csv"))) {
			w.write("time,slpst,hr\n0,W,70.0\n");
		}

		ServiceController<FireBaseSyncService> service = Robolectric.buildService(FireBaseSyncService.class).create().startCommand(0, 1);
		for (int i = 0; i < 4; i++)
			DataTestSupport.idle();

		assertEquals(false, DataTestSupport.read("datasets/claimed").get("nowRecording"));
		assertEquals(true, DataTestSupport.read("datasets/unsynced").get("isSync"));
		assertTrue(new File(System.getProperty("firebase.storage.dir"), "dataset/u1/n2_1_60000/n2_sleep.csv").isFile());
		assertNull(DataTestSupport.read("datasets/deleted"));
		assertEquals(false, DataTestSupport.read("datasets/other").get("isSync"));
		assertEquals(55, AppSharedPreferences.loadUserProfile(ctx).currentMinHR);
		assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		service.destroy();
	}
}
