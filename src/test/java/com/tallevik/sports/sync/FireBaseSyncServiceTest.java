/*
 * Runs FireBaseSyncService under Robolectric against a local database and a storage folder named
 * by the firebase.storage.dir property. DataTestSupport handles sign-in, stored items, report
 * files and idling. The first test seeds several kinds of datasets and files, then checks each one
 * after the first pass. The second counts passes through log lines tagged "syncservicelog", to
 * show that repeated starts share one loop and that destroy ends it.
 */
package com.tallevik.sports.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FireBaseSyncServiceTest {

	/** At start: this phone's claims are released, the profile is read, an unsynced item is uploaded, a deleted one deleted with its files. */
	@Test
	public void startReleasesClaimsUploadsAndDeletes() throws Exception {
		Context ctx = DataTestSupport.signIn();
		User remote = new User();
		remote.uid = DataTestSupport.UID;
		remote.name = "Ann";
		remote.currentMinHR = 55;
		// Its currentMinHR of 55 is checked at the end in the locally saved profile, which shows
		// the service read this profile.
		FirebaseDatabase.getInstance().getReference("users/u1").setValue(remote);
		// Storage paths below, such as dataset/u1/n2_1_60000, pair each item's name with the 1 and
		// 60000 given here.
		DataItem claimed = DataTestSupport.item("claimed", 1, "n1", 1, 60000);
		// Marked as recording and already synced; after start, nowRecording must read false in the
		// database.
		claimed.nowRecording = true;
		claimed.isSync = true;
		DataTestSupport.store(ctx, claimed);
		DataTestSupport.store(ctx, DataTestSupport.item("unsynced", 1, "n2", 2, 60000));
		// Both of n5's report files exist, but the storage holds a folder where n5_rri.csv would
		// go. That upload fails, so isSync must stay false.
		DataTestSupport.store(ctx, DataTestSupport.item("partial", 1, "n5", 5, 60000));
		DataItem deleted = DataTestSupport.item("deleted", 1, "n3", 3, 60000);
		deleted.isDeleted = true;
		DataTestSupport.store(ctx, deleted);
		// Written only to the database, under another phone; its isSync is expected to still be
		// false afterwards.
		DataItem other = DataTestSupport.item("other", 1, "n4", 4, 60000);
		other.phone = "phone-2";
		FirebaseDatabase.getInstance().getReference("datasets/other").setValue(other);
		DataTestSupport.report("").mkdirs();
		// The sleep file of the unsynced item, which must turn up in storage under its dataset
		// folder.
		try (FileWriter w = new FileWriter(DataTestSupport.report("n2_sleep.csv"))) {
			w.write("time,slpst,hr\n0,W,70.0\n");
		}
		File storage = new File(System.getProperty("firebase.storage.dir"));
		for (String name : new String[] {"n5_sleep.csv", "n5_rri.csv"})
			Files.write(DataTestSupport.report(name).toPath(), "0,W,70.0\n".getBytes());
		new File(storage, "dataset/u1/n5_1_60000/n5_rri.csv").mkdirs();   // the storage refuses this one
		// The deleted item has both files locally and in storage; all four must be gone after the
		// pass, along with its database entry.
		new File(storage, "dataset/u1/n3_1_60000").mkdirs();
		for (String name : new String[] {"n3_sleep.csv", "n3_rri.csv"}) {
			DataTestSupport.report(name).createNewFile();
			new File(storage, "dataset/u1/n3_1_60000/" + name).createNewFile();
		}

		ServiceController<FireBaseSyncService> service = Robolectric.buildService(FireBaseSyncService.class).create().startCommand(0, 1);
		// Idling several times lets work queued by earlier database and storage callbacks run
		// before the checks.
		for (int i = 0; i < 4; i++)
			DataTestSupport.idle();

		assertEquals(false, DataTestSupport.read("datasets/claimed").get("nowRecording"));
		assertEquals(true, DataTestSupport.read("datasets/unsynced").get("isSync"));
		assertTrue(new File(System.getProperty("firebase.storage.dir"), "dataset/u1/n2_1_60000/n2_sleep.csv").isFile());
		assertEquals(false, DataTestSupport.read("datasets/partial").get("isSync"));
		assertNull(DataTestSupport.read("datasets/deleted"));
		assertFalse(DataTestSupport.report("n3_sleep.csv").exists());
		assertFalse(DataTestSupport.report("n3_rri.csv").exists());
		assertFalse(new File(storage, "dataset/u1/n3_1_60000/n3_sleep.csv").exists());
		assertFalse(new File(storage, "dataset/u1/n3_1_60000/n3_rri.csv").exists());
		assertEquals(false, DataTestSupport.read("datasets/other").get("isSync"));
		assertEquals(55, AppSharedPreferences.loadUserProfile(ctx).currentMinHR);
		// Exactly one notification is posted during the pass.
		assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		service.destroy();
	}

	/** Started again, the service runs one sync loop, rewrites no dataset deleted in between, and stops at destroy. */
	@Test
	public void restartKeepsOneLoop() throws Exception {
		Context ctx = DataTestSupport.signIn();
		for (String id : new String[] {"kept", "gone"}) {
			DataItem d = DataTestSupport.item(id, 1, id, 1, 60000);
			d.isSync = true;
			DataTestSupport.store(ctx, d);
		}
		ServiceController<FireBaseSyncService> service = Robolectric.buildService(FireBaseSyncService.class).create();
		// Calling onStartCommand directly makes both starts land before any idling, so they must
		// lead to one pass, not two.
		service.get().onStartCommand(null, 0, 1);    // two starts before the first pass runs
		service.get().onStartCommand(null, 0, 2);
		DataTestSupport.idle();
		// Removed between passes; the closing check expects that no later pass writes it back from
		// the local copy.
		FirebaseDatabase.getInstance().getReference("datasets/gone").removeValue();
		service.startCommand(0, 3);
		// Idling just past UPLOAD_INTERVAL lets the periodic pass run once after the third start's
		// pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FireBaseSyncService.UPLOAD_INTERVAL + 1000));
		long passes = passes();
		service.destroy();
		// One more interval after destroy; the count must not grow, which shows the loop stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FireBaseSyncService.UPLOAD_INTERVAL));
		assertNull(DataTestSupport.read("datasets/gone"));
		assertEquals(3, passes);    // one for the first two starts, one for the third, one five minutes on
		assertEquals(3, passes());
	}

	/**
	 * Each pass is counted by its log line starting "FireBase Sync service".
	 */
	private static long passes() {
		return ShadowLog.getLogsForTag("syncservicelog").stream().filter(l -> l.msg.startsWith("FireBase Sync service")).count();
	}
}
