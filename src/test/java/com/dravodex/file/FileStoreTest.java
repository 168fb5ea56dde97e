/*
 * Tests RemoteFile, a file tree kept in database tables, together with DiskFile for moving trees
 * between local disk and that store. Setup writes RemoteFile.properties with small parts,
 * encryption and one data mapping, then points APP_REMOTE_FILE at it. Copies, moves and uploads
 * finish after their calls return, so tests poll stored(). Each test uses its own top-level path,
 * and some checks read the tables directly over plain JDBC.
 */
package com.dravodex.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

class FileStoreTest {

	@TempDir
	static Path config;

	@BeforeAll
	static void store() throws Exception {
		// The store's tables are created before RemoteFile is first used.
		TestSupport.createFileStoreTables("store");
		File ds = TestSupport.dataSourceFile(config, "store");
		Path rf = config.resolve("RemoteFile.properties");
		// FilePartSize=4b is far smaller than the test texts, so multi-part contents are
		// exercised; EncryptEnable and EncryptAesKey drive the encrypted-part check at the end.
		Files.writeString(rf, String.join("\n", "DataSource=" + ds, "FilePartSize=4b", "CacheSeconds=0", "ShowLink=true",
				"BeforeTheQueueTime=0ms", "EncryptEnable=true", "EncryptAesKey=store key", "LogCompletedStatus=true",
				"DataMapping[0]=main", "DataMapping[0].Priority=1", "DataMapping[0].DataSource=" + ds, ""));
		System.setProperty("APP_REMOTE_FILE", rf.toString());
	}

	static Connection db() throws Exception {
		// Opens the store's database directly as user sa, bypassing RemoteFile, for raw table
		// checks.
		return DriverManager.getConnection(TestSupport.url("store"), "sa", "sa");
	}

	/**
	 * A folder with files, a sub-folder and a link. Its name is kept apart per test: the sync
	 * markers are keyed by the path below the sync root's parent.
	 */
	static Path localTree(Path dir, String name) throws Exception {
		Path local = dir.resolve(name);
		Files.createDirectories(local.resolve("sub"));
		Files.writeString(local.resolve("a.txt"), "hello world");
		Files.write(local.resolve("sub/b.bin"), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		// The link targets the absolute path of a.txt, and that text must survive upload and
		// write-back unchanged.
		Files.createSymbolicLink(local.resolve("link"), local.resolve("a.txt"));
		return local;
	}

	static boolean stored(String path) {
		try {
			RemoteFile rf = new RemoteFile(path);
			// A folder or link only has to exist, while a file must also be completed; any
			// exception counts as not stored, so waitFor keeps polling.
			return rf.exists(true) && (!rf.isFile() || rf.isCompleted());
		} catch (Exception e) {
			return false;
		}
	}

	static RemoteFile upload(Path local, String path) throws Exception {
		// writeToRemote returns the root entry, and each child is then polled until stored.
		RemoteFile root = new DiskFile(local.toFile()).writeToRemote(new RemoteFile(path));
		for (String child : new String[] { "a.txt", "link", "sub", "sub/b.bin" }) {
			TestSupport.waitFor(() -> stored(path + "/" + child));
		}
		return root;
	}

	static List<String> names(RemoteFile folder) throws Exception {
		// Rows carry the name under file_name; sorting makes the comparison independent of store
		// order.
		return folder.list().stream().map(r -> (String) r.get("file_name")).sorted().collect(Collectors.toList());
	}

	@Test
	void diskFolderGoesIntoTheStore(@TempDir Path dir) throws Exception {
		Path local = localTree(dir, "up");
		RemoteFile root = upload(local, "/up/local");
		assertTrue(root.isDirectory());
		assertEquals(List.of("a.txt", "link", "sub"), names(root));
		RemoteFile a = new RemoteFile("/up/local/a.txt");
		assertTrue(a.isFile());
		// Size is the byte count of "hello world", 11.
		assertEquals(11, a.size());
		assertEquals("hello world", a.readAllString());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, new RemoteFile("/up/local/sub/b.bin").readAllBytes());
		RemoteFile link = new RemoteFile("/up/local/link");
		assertTrue(link.isLink());
		assertEquals(local.resolve("a.txt").toString(), link.readLink());

		// 50 characters span many parts, checking that a multi-part file reads back whole.
		String text = "0123456789".repeat(5);
		Path big = Files.writeString(dir.resolve("big.txt"), text);
		new DiskFile(big.toFile()).writeToRemote(new RemoteFile("/up/big.txt"));
		TestSupport.waitFor(() -> stored("/up/big.txt"));
		assertEquals(text, new RemoteFile("/up/big.txt").readAllString());
	}

	@Test
	void writingIntoTheStore() throws Exception {
		RemoteFile file = new RemoteFile("/w/notes.txt");
		// The second write appends, and complete finishes the file so a fresh RemoteFile reads
		// both parts.
		assertTrue(file.write("first part"));
		assertTrue(file.write(" and more", true));
		assertTrue(file.complete());
		assertEquals("first part and more", new RemoteFile("/w/notes.txt").readAllString());
		RemoteFile folder = new RemoteFile("/w/folder");
		assertTrue(folder.mkdirs());
		assertTrue(folder.isDirectory());
		RemoteFile link = new RemoteFile("/w/link");
		// Links inside the store keep their target path as given.
		assertTrue(link.createLink("/w/notes.txt"));
		assertTrue(link.isLink());
		assertEquals("/w/notes.txt", link.readLink());
	}

	@Test
	void storedFolderIsWrittenBackToDisk(@TempDir Path dir) throws Exception {
		Path local = localTree(dir, "back");
		upload(local, "/back/local");
		Path copy = dir.resolve("copy");
		// Writes the stored tree to a new local folder; contents are polled because they appear
		// later.
		new RemoteFile("/back/local").writeToDisk(copy.toString());
		TestSupport.waitFor(() -> "hello world".equals(read(copy.resolve("a.txt")))
				&& "\1\2\3\4\5\6\7\10\11".equals(read(copy.resolve("sub/b.bin"))));
		assertEquals(local.resolve("a.txt"), Files.readSymbolicLink(copy.resolve("link")));

		// Writing a stored file over an existing local file with other content must leave that
		// file as it was, checked after a 2-second wait.
		Path mine = Files.writeString(dir.resolve("mine.txt"), "mine");
		new RemoteFile("/back/local/a.txt").writeToDisk(mine.toString());
		Thread.sleep(2000);
		assertEquals("mine", read(mine));
	}

	@Test
	void copyAndMoveInsideTheStore(@TempDir Path dir) throws Exception {
		upload(localTree(dir, "cp"), "/cp/src");
		// copyTo leaves the source in place, as the exists check below confirms.
		new RemoteFile("/cp/src").copyTo("/cp/dst");
		TestSupport.waitFor(() -> stored("/cp/dst/a.txt") && stored("/cp/dst/sub/b.bin"));
		assertEquals("hello world", new RemoteFile("/cp/dst/a.txt").readAllString());
		assertEquals(List.of("a.txt", "link", "sub"), names(new RemoteFile("/cp/dst")));
		assertTrue(new RemoteFile("/cp/src/a.txt").exists(true));
		// moveTo removes the source entry; the wait polls until it is gone.
		new RemoteFile("/cp/src/a.txt").moveTo("/cp/a-moved.txt");
		TestSupport.waitFor(() -> !stored("/cp/src/a.txt"));
		assertEquals("hello world", new RemoteFile("/cp/a-moved.txt").readAllString());

		new RemoteFile("/cp/dst").moveTo("/cp/moved");
		TestSupport.waitFor(() -> stored("/cp/moved/sub/b.bin"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, new RemoteFile("/cp/moved/sub/b.bin").readAllBytes());
		assertFalse(new RemoteFile("/cp/dst/a.txt").exists(true));
	}

	@Test
	void deletedFilesNoLongerExist() throws Exception {
		RemoteFile file = new RemoteFile("/del/one.txt");
		file.write("x");
		assertTrue(file.delete());
		assertFalse(new RemoteFile("/del/one.txt").exists(true));
		RemoteFile other = new RemoteFile("/del/two.txt");
		other.write("y");
		assertTrue(other.forceDeleteFile(false));
		assertFalse(new RemoteFile("/del/two.txt").exists(true));
		// The folder names differ only in '_' versus 'X'; deleting a_b must leave aXb, so a match
		// that let '_' stand for any character would fail here.
		for (String path : new String[] { "/del/a_b/sub/x.txt", "/del/aXb/sub/y.txt" }) {
			RemoteFile inside = new RemoteFile(path);
			inside.write(path);
			inside.complete();
		}
		assertTrue(new RemoteFile("/del/a_b").delete());
		assertFalse(stored("/del/a_b/sub/x.txt"));
		assertTrue(stored("/del/aXb/sub/y.txt"));
	}

	static int count(String sql) throws Exception {
		try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Hands the pass a callback and fails unless it is called within 20 seconds.
	 */
	static void awaitPass(ThrowingConsumer<Runnable> pass) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		pass.accept(done::countDown);
		assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
	}

	/**
	 * Like Consumer, but the lambda may throw checked exceptions.
	 */
	interface ThrowingConsumer<T> {
		void accept(T value) throws Exception;
	}

	@Test
	void archivePassesPurgeDeletedAndAbandonedFiles() throws Exception {
		RemoteFile kept = new RemoteFile("/arc/kept.txt");
		kept.write("kept");
		kept.complete();
		RemoteFile removed = new RemoteFile("/arc/removed.txt");
		removed.write("removed");
		removed.complete();
		// The file_id is read before deletion, so the raw query can still find its parts
		// afterwards.
		String removedId = (String) removed.getCompletedRecord().get("file_id");
		removed.delete();
		// The pass must clear the deleted file's stored part data while kept.txt stays readable.
		awaitPass(done -> new RemoteFile("/arc").startArchiveForFileDeleted(0L, 1L, done));
		assertEquals(0, count("SELECT count(*) FROM remote_file_data_0 WHERE file_id = '" + removedId + "' AND file_part_data IS NOT NULL"));
		assertEquals("kept", new RemoteFile("/arc/kept.txt").readAllString());

		RemoteFile dropped = new RemoteFile("/arc/dropped.txt");
		dropped.write("dropped");
		dropped.complete();
		String droppedId = (String) dropped.getCompletedRecord().get("file_id");
		assertTrue(dropped.forceDeleteFile(false));
		assertTrue(new RemoteFile("/arc/folder").mkdirs());
		RemoteFile inside = new RemoteFile("/arc/folder/inside.txt");
		inside.write("inside");
		inside.complete();
		assertTrue(new RemoteFile("/arc/empty").mkdirs());
		try (Connection db = db()) {
			// Marks folder and empty as deleted long ago straight in the table, so the next pass
			// treats them as old deletions.
			db.createStatement().execute("UPDATE remote_file SET deleted = 1, deleted_at = TIMESTAMP '2000-01-01 00:00:00' WHERE file_parent_path = '/arc' AND file_name IN ('folder', 'empty')");
		}
		awaitPass(done -> new RemoteFile("/arc").startArchiveForDeleted(0L, 1L, done));
		// The folder with a file inside stays, while the empty folder and the force-deleted file's
		// row are removed.
		assertEquals(1, count("SELECT count(*) FROM remote_file WHERE file_parent_path = '/arc' AND file_name = 'folder'"));
		assertEquals(0, count("SELECT count(*) FROM remote_file WHERE file_name = 'empty'"));
		assertEquals(0, count("SELECT count(*) FROM remote_file WHERE file_id = '" + droppedId + "'"));
		assertEquals(1, count("SELECT count(*) FROM remote_file WHERE file_name = 'kept.txt'"));

		RemoteFile abandoned = new RemoteFile("/arc/abandoned.txt");
		abandoned.write("never completed");
		try (Connection db = db()) {
			// Backdating updated_at makes the never-completed file look abandoned; the timeout
			// pass must then mark it deleted.
			db.createStatement().execute("UPDATE remote_file SET updated_at = TIMESTAMP '2000-01-01 00:00:00' WHERE file_name = 'abandoned.txt'");
		}
		awaitPass(done -> new RemoteFile("/arc").startArchiveForTimeout(0L, done));
		assertEquals(1, count("SELECT count(*) FROM remote_file WHERE file_name = 'abandoned.txt' AND deleted = 1"));
	}

	@Test
	void mirrorLoopsCarryFilesBothWays(@TempDir Path dir) throws Exception {
		Path local = dir.resolve("mirror");
		Files.createDirectories(local);
		Files.writeString(local.resolve("up.txt"), "uploaded");
		// This 0L pass is awaited once; the loops started further down with 100L are ended by
		// BaseFile.stopSync.
		new DiskFile(local.toFile()).startFullAsync(0L, "/mirror");
		TestSupport.waitFor(() -> stored("/mirror/up.txt"));
		assertEquals("uploaded", new RemoteFile("/mirror/up.txt").readAllString());

		RemoteFile other = new RemoteFile("/pull/from-other-host.txt");
		other.write("pulled");
		other.complete();
		// A dot-named link to a missing target must still be written to disk and recorded.
		assertTrue(new RemoteFile("/pull/.dot-link").createLink("/no/such/target"));
		try (Connection db = db()) {
			// Setting another host as source and as the only synced host makes this host pull the
			// entries.
			db.createStatement().execute("UPDATE remote_file SET source_hostname = 'other-host', synced_on_hostnames = ';other-host;' WHERE file_parent_path = '/pull'");
		}
		Path second = Files.createDirectories(dir.resolve("second"));
		awaitPass(done -> new RemoteFile("/pull").startFullAsync(0L, second.toString(), done));
		TestSupport.waitFor(() -> Files.exists(second.resolve("from-other-host.txt")));
		TestSupport.waitFor(() -> "pulled".equals(read(second.resolve("from-other-host.txt"))));
		assertTrue(Files.isSymbolicLink(second.resolve(".dot-link")));
		// After the pull this host's name appears in synced_on_hostnames between semicolons, like
		// the other entries.
		assertEquals(1, count("SELECT count(*) FROM remote_file WHERE file_name = '.dot-link' AND synced_on_hostnames LIKE '%;"
				+ com.dravodex.tool.CommonTools.getHostname() + ";%'"));

		// The shared filter pool is kept small, so the thread count can grow only through the loops.
		com.dravodex.cache.CacheArray.initPool(10);
		new DiskFile(local.toFile()).startFullAsync(100L, "/mirror");
		new RemoteFile("/pull").startFullAsync(100L, second.toString());
		Thread.sleep(2000);
		// The thread count, sampled after 2 s and again 3 s later, must grow by fewer than 10
		// while both loops keep running.
		int threads = Thread.activeCount();
		Thread.sleep(3000);
		assertTrue(Thread.activeCount() < threads + 10, threads + " -> " + Thread.activeCount());
		BaseFile.stopSync();
		// Sets the pool back to 100 once the loops are stopped.
		com.dravodex.cache.CacheArray.initPool(100);
	}

	static String read(Path file) {
		// Returns null on any read failure, so polling callers simply try again.
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void partsAreStoredEncrypted() throws Exception {
		RemoteFile secret = new RemoteFile("/enc/secret.txt");
		secret.write("plain text");
		secret.complete();
		try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery(
				"SELECT d.file_part_data FROM remote_file_data_0 d JOIN remote_file r ON r.id = d.remote_file_id WHERE r.file_name = 'secret.txt'")) {
			assertTrue(rs.next());
			// ISO-8859-1 maps each byte to one character, so the search for "plain" works on any
			// stored bytes.
			assertFalse(new String(rs.getBytes(1), StandardCharsets.ISO_8859_1).contains("plain"));
		}
		// Reading through RemoteFile gives the plain text back.
		assertEquals("plain text", new RemoteFile("/enc/secret.txt").readAllString());
	}
}
