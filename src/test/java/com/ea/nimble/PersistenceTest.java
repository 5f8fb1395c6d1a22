/*
 * Checks PersistenceService through the game activity's lifecycle. Saved values survive a restart
 * and are stored encrypted. App, named and per-component persistences are kept apart.
 * migratePersistence follows its merge policies, including a missing target or source. The backup
 * agent writes only the persistences marked for backup, skips them when nothing has changed, and
 * restores without writing outside its folder.
 */
package com.ea.nimble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.ea.nimble.Persistence.Storage;
import com.ea.nimble.PersistenceService.PersistenceMergePolicy;
import com.valvizo.pvz_embed_latam.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest
{
	@After
	public void tearDown()
	{
		AppHost.finishAll();
	}

	@Test
	public void valuesSurviveAFreshServiceReadBackFromTheirEncryptedFile() throws Exception
	{
		ActivityController<Main> controller = AppHost.start();
		PersistenceService.getComponent().getPersistence("save", Storage.DOCUMENT).setValue("k", "secret-value");
		PersistenceService.getAppPersistence(Storage.DOCUMENT).setValue("k", 7);
		PersistenceService.getPersistenceForNimbleComponent("c", Storage.DOCUMENT).setValue("k", "x");
		AppHost.finish(controller);

		AppHost.start();
		byte[] file = Files.readAllBytes(new File(Persistence.getPersistencePath("save", Storage.DOCUMENT)).toPath());
		// ISO-8859-1 maps every byte to one char, so the plain text would be found whatever the
		// other bytes are; not finding it shows the value is not stored in plain.
		assertFalse(new String(file, "ISO-8859-1").contains("secret-value"));
		assertEquals("secret-value", PersistenceService.getComponent().getPersistence("save", Storage.DOCUMENT).getValue("k"));
		assertEquals(7, PersistenceService.getAppPersistence(Storage.DOCUMENT).getValue("k"));
		assertEquals("x", PersistenceService.getPersistenceForNimbleComponent("c", Storage.DOCUMENT).getValue("k"));
		// A component persistence named [APPLICATION] is kept apart from the app persistence, so
		// it does not see the app's k.
		assertNull(PersistenceService.getPersistenceForNimbleComponent("[APPLICATION]", Storage.DOCUMENT).getValue("k"));
	}

	@Test
	public void migrateMergesByPolicyCreatesAMissingTargetAndOverwritesWithAMissingSource() throws Exception
	{
		AppHost.start();
		PersistenceService service = PersistenceService.getComponent();
		Persistence source = service.getPersistence("source", Storage.DOCUMENT);
		source.setValue("a", "s");
		source.setValue("b", "s");
		// Each row holds the policy, whose name is also the target's name, then a, b and c after
		// the migration. Source has a=s and b=s; target has b=t and c=t. OVERWRITE copies the
		// source, so c is gone. SOURCE_FIRST merges with the source winning b. TARGET_FIRST merges
		// with the target keeping b=t.
		String[][] expected = { { "OVERWRITE", "s", "s", null }, { "SOURCE_FIRST", "s", "s", "t" }, { "TARGET_FIRST", "s", "t", "t" } };
		for (String[] row : expected)
		{
			Persistence target = service.getPersistence(row[0], Storage.DOCUMENT);
			target.setValue("b", "t");
			target.setValue("c", "t");
			service.migratePersistence("source", Storage.DOCUMENT, row[0], PersistenceMergePolicy.valueOf(row[0]));
			assertArrayEquals(row, new Object[] { row[0], target.getValue("a"), target.getValue("b"), target.getValue("c") });
		}

		// A target that does not exist yet is created and written to disk.
		service.migratePersistence("source", Storage.DOCUMENT, "new", PersistenceMergePolicy.TARGET_FIRST);
		assertTrue(new File(Persistence.getPersistencePath("new", Storage.DOCUMENT)).exists());
		assertEquals("s", service.getPersistence("new", Storage.DOCUMENT).getValue("a"));

		// With a missing source, SOURCE_FIRST leaves the target as it was, while OVERWRITE empties
		// it and deletes its file.
		service.migratePersistence("none", Storage.DOCUMENT, "new", PersistenceMergePolicy.SOURCE_FIRST);
		assertEquals("s", service.getPersistence("new", Storage.DOCUMENT).getValue("a"));
		service.migratePersistence("none", Storage.DOCUMENT, "new", PersistenceMergePolicy.OVERWRITE);
		assertFalse(new File(Persistence.getPersistencePath("new", Storage.DOCUMENT)).exists());
		assertNull(service.getPersistence("new", Storage.DOCUMENT).getValue("a"));
	}

	@Test
	public void backupAgentWritesBackedUpPersistencesAndRestoresInsideTheDocumentFolder() throws Exception
	{
		ActivityController<Main> controller = AppHost.start();
		Persistence app = PersistenceService.getAppPersistence(Storage.DOCUMENT);
		// Only the app persistence is marked for backup, so private must not appear in the backup.
		app.setBackUp(true);
		app.setValue("k", "kept");
		PersistenceService.getComponent().getPersistence("private", Storage.DOCUMENT).setValue("k", "p");
		// Stopping writes the files that the agent reads.
		controller.pause().stop();

		PersistenceService.PersistenceBackupAgent agent = BackupAgentController.of(new PersistenceService.PersistenceBackupAgent()).create().get();
		File oldState = File.createTempFile("old", "state");
		File newState = File.createTempFile("new", "state");
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		agent.onBackup(open(oldState), data, open(newState));
		List<BackupDataEntity> entities = shadowOf(data).getEntities();
		assertEquals(1, entities.size());
		assertEquals("[APPLICATION]", entities.get(0).key());

		BackupDataOutput again = BackupDataOutputFactory.newInstance();
		// The state files swap roles: the state written by the first backup is now the old state,
		// so an unchanged file gives no entities.
		agent.onBackup(open(newState), again, open(oldState));
		assertTrue("nothing changed since the last backup", shadowOf(again).getEntities().isEmpty());

		app.setValue("k", "changed");
		// synchronize writes changed to disk, so the restore has something to replace.
		app.synchronize();
		// The restore carries two entities: one whose key climbs out of the folder with .., and
		// the real one taken from the first backup.
		agent.onRestore(BackupDataInputBuilder.newBuilder()
				.addEntity(BackupDataEntity.create("../escaped", entities.get(0).data()))
				.addEntity(entities.get(0)).build(), 1, open(newState));
		// The key with .. is not written as a file next to the files folder.
		assertFalse(new File(agent.getFilesDir(), "escaped.dat").exists());
		// The real entity puts back kept, and the loaded persistence shows it.
		assertEquals("kept", app.getValue("k"));
	}

	private static ParcelFileDescriptor open(File file) throws Exception
	{
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
