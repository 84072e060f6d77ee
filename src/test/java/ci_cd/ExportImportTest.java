/*
 * Drives a full ExportImport run end to end. Each test writes settings to target/input.properties,
 * calls ExportImport.main in this JVM, then checks three things: the single Log_ file, the org
 * data held by OrgApiStub and the bare git repository. setUp starts OrgApiStub on a free port and
 * makes a fresh bare repository for each test. reset must run before every call to main, because
 * main keeps its sessions, job ids and TaskId in static fields and log() expects exactly one log
 * file. The missing-BASEURL case, where main calls System.exit, runs main in a child JVM instead.
 */
package ci_cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OrgApiStub;

/**
 * Runs ExportImport.main against the org API stand-in and a bare repository made here. downloadDir
 * resolves to the parent of target/classes, so input.properties, the log, the marker, the package
 * and the git work tree are in target/.
 */
public class ExportImportTest {

	/**
	 * Resolved against the working directory, so the tests must run from the project root where
	 * target/ exists.
	 */
	static final File dir = new File("target").getAbsoluteFile();
	/**
	 * Ids of objects in stubs/orgs.json: looking up Default/Load_Customers is expected to yield
	 * CUSTOMERS_ID, and using ORDERS_ID as TaskId exports Default/Load_Orders.
	 */
	static final String CUSTOMERS_ID = "5tDWZ0dH3k2bHcLXYb8Fkz";
	static final String ORDERS_ID = "9qPfR1mN7s4aJvTUwe2Gxc";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	OrgApiStub stub;
	File remote;
	Properties settings = new Properties();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and BASEURL below reads the chosen port back
		// through port().
		stub = OrgApiStub.start(0, "stubs/orgs.json");
		// A new bare repository for each test, so master holds only the commits pushed by that
		// test's run.
		remote = tmp.newFolder("remote.git");
		git("init", "--bare", remote.getPath());
		settings.setProperty("BASEURL", "http://localhost:" + stub.port());
		settings.setProperty("USERNAME_1", "source_user");
		settings.setProperty("PASSWORD_1", "source_pass");
		// An empty TaskId makes main look up lookupPath and lookupType to get the id.
		settings.setProperty("TaskId", "");
		settings.setProperty("lookupPath", "Default/Load_Customers");
		settings.setProperty("lookupType", "MTT");
		settings.setProperty("USERNAME_2", "target_user");
		settings.setProperty("PASSWORD_2", "target_pass");
		// Two attempts per login: the wrong-password test expects "Attempt: 0" and "Attempt: 1" in
		// the log, and no "Attempt: 2".
		settings.setProperty("RETRYCOUNT", "2");
		settings.setProperty("defaultConflictResolution", "OVERWRITE");
		settings.setProperty("debugFlag", "false");
		settings.setProperty("gitFileName", "package.zip");
		settings.setProperty("gitURL", remote.getPath());
		reset();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	// Clears what a run leaves in target/ and in ExportImport's static fields
	void reset() throws IOException {
		// Removes logs, the marker, the package, the git work tree and the long-output test's
		// files, so log() sees one Log_ file and git never starts from an old .git.
		File[] files = dir.listFiles((d, name) -> name.startsWith("Log_") || name.equals("MarkerFile.txt")
				|| name.equals("package.zip") || name.equals(".git") || name.startsWith("untracked-"));
		for (File file : files) {
			// Files.walk lists a directory before its contents, so reverse order deletes children
			// first; File.delete cannot remove a directory that is not empty.
			Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// Without this, a second call to main in the same JVM would start with the previous run's
		// sessions, job ids and TaskId.
		ExportImport.BASEURL = "";
		ExportImport.TaskId = "";
		ExportImport.sourceSessionId = "";
		ExportImport.targetSessionId = "";
		ExportImport.sourceLoginSuccess = false;
		ExportImport.targetLoginSuccess = false;
		ExportImport.exportJobId = "";
		ExportImport.importJobId = "";
		ExportImport.lookupJobId = "";
	}

	void writeSettings() throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, "input.properties"))) {
			settings.store(out, null);
		}
	}

	// Writes input.properties into target/, runs main and returns the log
	String run() throws Exception {
		writeSettings();
		// Runs main in this JVM, so an exception from main reaches the test, as the
		// failed-download test needs.
		ExportImport.main(new String[0]);
		return log();
	}

	String log() throws IOException {
		File[] logs = dir.listFiles((d, name) -> name.startsWith("Log_"));
		// Holds only if reset ran before this run and removed earlier logs.
		assertEquals(1, logs.length);
		return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
	}

	static String git(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "git";
		System.arraycopy(args, 0, command, 1, args.length);
		// Merging stderr into stdout means one stream carries everything, so a failing git call
		// returns its error message as the result.
		return output(new ProcessBuilder(command).redirectErrorStream(true).start());
	}

	static String output(Process process) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; empty output has no token and gives "".
		try (InputStream in = process.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String text = scanner.hasNext() ? scanner.next() : "";
			// Waits only after the output is read to the end; waiting first could block once git
			// fills the pipe buffer.
			process.waitFor();
			return text;
		}
	}

	JsonNode object(int org, String path) {
		// org is an index into the stub's orgs array (0 is the source and 1 the target in these
		// tests); returns null when no object has that path.
		return OrgApiStub.find(stub.data.path("orgs").get(org).path("objects"), "path", path);
	}

	@Test
	public void fullRunWithTaskIdExportsImportsAndPushesThePackage() throws Exception {
		settings.setProperty("TaskId", ORDERS_ID);
		String log = run();

		// Equal JSON means the imported Load_Orders object matches the source object field for
		// field.
		assertEquals(object(0, "Default/Load_Orders"), object(1, "Default/Load_Orders"));
		assertNull(object(1, "Default/Load_Customers"));
		String gitDir = "--git-dir=" + remote.getPath();
		// Exactly one commit, whose subject is package.zip, and a tree holding only that file.
		assertEquals("package.zip\n", git(gitDir, "log", "--format=%s", "master"));
		assertEquals("package.zip\n", git(gitDir, "ls-tree", "--name-only", "master"));
		// hash-object computes the blob id of the local file without storing it, so equal ids
		// prove the pushed content is the package main downloaded.
		assertEquals(git("hash-object", new File(dir, "package.zip").getPath()), git(gitDir, "rev-parse", "master:package.zip"));
		for (String step : new String[] { "Starting CI-CD utility", "Exporting the job", "Status of export Job = SUCCESSFUL",
				"File downloaded", "Uploading the import file", "Starting the import job",
				"-----------git commit -m package.zip-----------", "-----------git push -u origin master-----------" }) {
			// Matches whole log lines: "INFO: ", then a timestamp of digits, slashes, colons and
			// spaces, then " : ", then the step text taken literally.
			assertTrue(step, Pattern.compile("^INFO: [0-9/: ]+ : " + Pattern.quote(step) + "$", Pattern.MULTILINE).matcher(log).find());
		}
		// Splitting on n occurrences gives n + 1 parts, and the limit -1 keeps a trailing empty
		// part, so exactly two logouts were logged.
		assertEquals(2, log.split("Session logout done", -1).length - 1);
		// only the git status run after git add shows the package staged
		assertTrue(log.contains("new file:   package.zip"));
		// The failure tests expect the marker file to remain, so a successful run must not leave
		// it behind.
		assertFalse(new File(dir, "MarkerFile.txt").exists());
	}

	@Test
	public void emptyTaskIdExportsAndImportsTheLookedUpTask() throws Exception {
		run();

		// Readable here because reset clears TaskId only before the next run.
		assertEquals(CUSTOMERS_ID, ExportImport.TaskId);
		assertEquals(object(0, "Default/Load_Customers"), object(1, "Default/Load_Customers"));
		assertNull(object(1, "Default/Load_Orders"));
	}

	@Test
	public void debugLinesOnlyWithDebugFlagAndNeverTheSessionId() throws Exception {
		assertFalse(run().contains("DEBUG: "));

		// Clears the first run's log and static fields so log() finds the second run's log alone.
		reset();
		settings.setProperty("debugFlag", "true");
		String log = run();
		assertTrue(log.contains("DEBUG: "));
		assertTrue(log.contains("LookupJobId = " + CUSTOMERS_ID));
		// The session id is logged masked, and the checks below confirm that neither real id
		// appears anywhere in the log.
		assertTrue(log.contains("icSessionId_1 = ********"));
		assertFalse(log.contains(ExportImport.sourceSessionId));
		assertFalse(log.contains(ExportImport.targetSessionId));
	}

	@Test
	public void wrongTargetPasswordRetriesThenImportsNothingAndLeavesTheMarker() throws Exception {
		settings.setProperty("PASSWORD_2", "wrong");
		String log = run();

		assertTrue(log.contains("Error while trying to log in. Attempt: 0"));
		assertTrue(log.contains("Error while trying to log in. Attempt: 1"));
		assertFalse(log.contains("Attempt: 2"));
		assertTrue(log.contains("Login failed after multiple retries."));
		assertFalse(log.contains("Uploading the import file"));
		// The target org holds no objects at all, so nothing reached it.
		assertEquals(0, stub.data.path("orgs").get(1).path("objects").size());
		assertTrue(new File(dir, "MarkerFile.txt").exists());
	}

	@Test
	public void failedDownloadOrSourceLoginStopsTheRunBeforeAnEarlierPackageIsUploaded() throws Exception {
		settings.setProperty("TaskId", ORDERS_ID);
		// A successful first run leaves package.zip, which each failing run below must not upload.
		run();
		Path earlierPackage = new File(dir, "package.zip").toPath();
		byte[] earlierBytes = Files.readAllBytes(earlierPackage);
		// An unknown id fails the export and so the download; a wrong password fails the source login
		for (String[] setting : new String[][] { { "TaskId", "unknown", "Error while trying to download the export file" },
				{ "PASSWORD_1", "wrong", "Login failed after multiple retries." } }) {
			reset();
			// reset deleted the package, so it is written back to make an earlier package present
			// when the failing run starts.
			Files.write(earlierPackage, earlierBytes);
			settings.setProperty(setting[0], setting[1]);
			try {
				run();
				// Reached only if main returned normally; both settings must make main throw an
				// IOException.
				fail(setting[0]);
			} catch (IOException expected) {
			}
			String log = log();
			assertTrue(log, log.contains(setting[2]));
			assertFalse(log, log.contains("Uploading the import file"));
			assertTrue(new File(dir, "MarkerFile.txt").exists());
		}
	}

	/**
	 * The timeout turns a hang in reading git output into a failure after 60 seconds.
	 */
	@Test(timeout = 60000)
	public void gitOutputLongerThanAPipeHoldsIsReadWithoutHanging() throws Exception {
		// git status lists each of these untracked files beside the package, about 100 KB in all
		for (int i = 0; i < 2000; i++) {
			// Created in target/, the git work tree, and removed by reset at the next setUp.
			new File(dir, "untracked-" + i + "-file-beside-the-package-with-a-long-name.txt").createNewFile();
		}
		String log = run();

		// The last file name in the log shows the git output was read to its end and copied into
		// the log.
		assertTrue(log.contains("untracked-1999-file-beside-the-package-with-a-long-name.txt"));
		assertEquals("package.zip\n", git("--git-dir=" + remote.getPath(), "log", "--format=%s", "master"));
	}

	@Test
	public void missingBaseUrlStopsBeforeAnyLogin() throws Exception {
		settings.remove("BASEURL");
		writeSettings();
		// main calls System.exit, so it runs in a child JVM
		String output = output(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ci_cd.ExportImport").redirectErrorStream(true).start());

		assertTrue(output, output.contains("BASEURL not provided. Exiting..."));
		// No Log_ file exists, so the run stopped before any log was created.
		assertEquals(0, dir.listFiles((d, name) -> name.startsWith("Log_")).length);
		assertFalse(new File(dir, "MarkerFile.txt").exists());
	}
}
