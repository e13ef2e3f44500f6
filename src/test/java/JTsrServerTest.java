/*
 * Tests JTsrServer end to end by launching it as a separate JVM in a temporary folder, writing its
 * tsrserver.properties and hosts.properties there and reading what it prints. Library folders are
 * served by in-process HTTP servers on free loopback ports. Results are checked by querying the
 * databases it filled, mostly in one Derby Network Server started once for the class, with one
 * database name per test. startDerby sets up the shared derbyPort and derby fields before any
 * test, and stopAll releases them and every served library after all tests. run blocks until the
 * expected output appears, the process ends or two minutes pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/*********
 * Runs JTsrServer as its own process against a Derby Network Server started in this JVM, with
 * library folders served over HTTP, and checks what it stores.
 */
class JTsrServerTest
{
	/**
	 * Derby's system home, so databases created over the network land in a folder JUnit removes
	 * after the class.
	 */
	@TempDir
	static Path derbyHome;
	static NetworkServerControl derby;
	static int derbyPort;
	/**
	 * Every HTTP server started by serve, kept so stopAll can stop them; entries are never removed
	 * during the class.
	 */
	static List<HttpServer> libraries = new ArrayList<>();

	/**
	 * exitCode is null when the process was still running once run stopped waiting, meaning it had
	 * not exited on its own.
	 */
	record Run(String output, Integer exitCode) {}

	@BeforeAll
	static void startDerby() throws Exception
	{
		System.setProperty("derby.system.home", derbyHome.toString());
		// Binding port 0 picks a free port, which is closed again at once so Derby can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			derbyPort = socket.getLocalPort();
		}
		derby = new NetworkServerControl(InetAddress.getLoopbackAddress(), derbyPort);
		derby.start(null);
		// start returns before the server accepts connections, so ping is retried every 200 ms;
		// the attempt with i equal to 50 rethrows, after about ten seconds of sleeps.
		for (int i = 0; ; i++)
		{
			try
			{
				derby.ping();
				break;
			}
			catch (Exception e)
			{
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopAll() throws Exception
	{
		// A delay of 0 stops each HTTP server without waiting for open exchanges.
		libraries.forEach(server -> server.stop(0));
		derby.shutdown();
	}

	@Test
	void startCreatesTablesAndImportsEachLayoutOnce(@TempDir Path dir) throws Exception
	{
		// Three libraries with different folder layouts must each yield the same rows, told apart
		// by their own host:port in IPADDRESS.
		List<String> hosts = List.of(serve(Path.of("stubs/fs-library")), serve(Path.of("stubs/web-library")), serve(Path.of("stubs/htm-library")));
		run(dir, derbyProperties("start", false), hosts, imported(hosts));
		String url = derbyUrl("start");
		// The reports table must exist after a run yet stay empty.
		assertEquals(List.of("0"), rows(url, "SELECT COUNT(*) FROM TSRDATA_reports"));
		for (String host : hosts)
		{
			// A SQL NULL comes back from rows as the text null, because String.join writes null
			// elements that way, as for B00002's read count.
			assertEquals(List.of("A00001,2026-11-30,10:15:30,2048", "B00002,2026-11-30,10:45:02,null", "C00003,2026-11-30,11:05:44,4096"),
				rows(url, "SELECT VOLSER, DATE, TIME, MOUNT_HOST_READ FROM TSRDATA WHERE IPADDRESS = ? ORDER BY TIME", host));
			assertEquals(List.of("1,10:00:00,1,1,1,0", "1,11:00:00,2,1,1,1", "Library 2,11:00:00,0,0,0,2"), performanceRows(url, host));
		}

		// A second run against the first library alone must insert nothing new, so the totals stay
		// at three rows per library times three libraries, nine.
		Run again = run(dir, derbyProperties("start", false), hosts.subList(0, 1), imported(hosts.subList(0, 1)));
		assertTrue(again.output().contains("Inserted 0 new Mount History entries from " + hosts.get(0)), again.output());
		assertTrue(again.output().contains("Inserted 0 new Library Performance entries from " + hosts.get(0)), again.output());
		assertEquals(List.of("9"), rows(url, "SELECT COUNT(*) FROM TSRDATA"));
		assertEquals(List.of("9"), rows(url, "SELECT COUNT(*) FROM TSRDATA_lp"));
	}

	@Test
	void shuttleStoresShuttleEjectsAndInserts(@TempDir Path dir) throws Exception
	{
		List<String> hosts = List.of(serve(Path.of("stubs/fs-library")));
		// With shuttle=true the same files give higher eject and insert counts than in the start
		// test, because shuttle ejects and inserts are also stored.
		Run run = run(dir, derbyProperties("shuttle", true), hosts, imported(hosts));
		assertTrue(run.output().contains("Enabling shuttle ejects data"), run.output());
		assertEquals(List.of("1,10:00:00,6,3,2,4", "1,11:00:00,8,5,3,7", "Library 2,11:00:00,1,1,1,0"), performanceRows(derbyUrl("shuttle"), hosts.get(0)));
	}

	@Test
	void machineRecordDecidesWhatIsImported(@TempDir Path dir) throws Exception
	{
		// noFrame has no FRAME line, so only its mount history is expected; almsOff's last ALMS
		// field is 0, so the program must report it and store nothing from it.
		String noFrame = library(dir.resolve("noframe"), "Test machine record\nLIBRARY_TYPE:3584\nALMS:1:1\n");
		String almsOff = library(dir.resolve("almsoff"), "Test machine record\nLIBRARY_TYPE:3584\nALMS:1:0\nFRAME:1:3584:L53\n");
		Run run = run(dir, derbyProperties("rules", false), List.of(noFrame, almsOff),
			"Mount History entries from " + noFrame, "ALMS must be enabled on " + almsOff);
		assertFalse(run.output().contains("Library Performance entries from " + noFrame), run.output());
		String url = derbyUrl("rules");
		assertEquals(List.of(noFrame + ",3"), rows(url, "SELECT IPADDRESS, COUNT(*) FROM TSRDATA GROUP BY IPADDRESS"));
		assertEquals(List.of("0"), rows(url, "SELECT COUNT(*) FROM TSRDATA_lp"));
	}

	@Test
	void failedDownloadsAndBadRowsWaitForTheNextTry(@TempDir Path dir) throws Exception
	{
		String machineRecord = Files.readString(Path.of("stubs/fs-library/FS/LIBLG_01_MR.bin"));
		String noCsv = library(dir.resolve("nocsv"), machineRecord);
		// Deleting the mount history file makes its download answer 404 for noCsv.
		Files.delete(dir.resolve("nocsv/FS/LIBLG_01_CS.bin"));
		String badRow = library(dir.resolve("badrow"), machineRecord);
		Path mountHistory = dir.resolve("badrow/FS/LIBLG_01_CS.bin");
		// Replacing a field of C00003's row with x leaves one row that cannot be parsed.
		Files.writeString(mountHistory, Files.readString(mountHistory).replace(",C00003,1,2,", ",C00003,1,x,"));
		Run run = run(dir, derbyProperties("faults", false), List.of(noCsv, badRow),
			"Parse Mount History failed.  Attempt 1 of 5", "Library Performance entries from " + badRow);
		// A null exit code means the program was still running, so a failed download and a bad row
		// did not end it.
		assertEquals(null, run.exitCode(), run.output());
		// split with limit -1 keeps trailing empty parts, so the part count minus one counts how
		// often the missing file's URL was printed: "a x b" split on x gives 2 parts, 1
		// occurrence.
		assertEquals(1, run.output().split(noCsv + "/FS/LIBLG_01_CS.bin", -1).length - 1);
	}

	@Test
	void badSettingsEndTheProgram(@TempDir Path dir) throws Exception
	{
		// Dropping the databaseTable line must end the program with a nonzero code.
		String noTable = derbyProperties("errors", false).replace("databaseTable=TSRDATA\n", "");
		Run run = run(dir, noTable, List.of(), "Missing properties file field");
		assertNotEquals(0, run.exitCode());
		// An unknown driver class must also end it with a nonzero code.
		run = run(dir, derbyProperties("errors", false).replace("org.apache.derby.jdbc.ClientDriver", "no.such.Driver"), List.of(), "Could not find the driver");
		assertNotEquals(0, run.exitCode());
	}

	@Test
	void oracleUrlUsesOracleTables(@TempDir Path dir) throws Exception
	{
		// An H2 file database in the mode named in the URL; NON_KEYWORDS=VALUE lets VALUE serve as
		// an identifier, and the date column is checked here as DATES.
		String url = "jdbc:h2:" + dir.resolve("tsrdb") + ";MODE=oracle;NON_KEYWORDS=VALUE";
		String properties = "databaseDriver=org.h2.Driver\ndatabaseUrl=" + url + "\ndatabaseUsername=tsr\ndatabasePassword=tsr\ndatabaseTable=TSRDATA\n";
		List<String> hosts = List.of(serve(Path.of("stubs/fs-library")));
		run(dir, properties, hosts, imported(hosts));
		// Running twice over the same data must add nothing.
		Run again = run(dir, properties, hosts, imported(hosts));
		assertTrue(again.output().contains("Inserted 0 new Mount History entries"), again.output());
		assertTrue(again.output().contains("Inserted 0 new Library Performance entries"), again.output());
		assertEquals(List.of("3"), rows(url, "SELECT COUNT(*) FROM TSRDATA WHERE DATES = DATE '2026-11-30'"));
		assertEquals(List.of("3"), rows(url, "SELECT COUNT(*) FROM TSRDATA_lp WHERE DATES = DATE '2026-11-30'"));
		assertEquals(List.of("0"), rows(url, "SELECT COUNT(*) FROM TSRDATA_reports"));
	}

	/** Starts the program in dir and waits until its output holds every expected text or it ends. */
	static Run run(Path dir, String properties, List<String> hosts, String... expected) throws Exception
	{
		// Both files are overwritten on each call, so later runs in one folder see only the latest
		// settings; hosts.properties gets one host:port per line.
		Files.writeString(dir.resolve("tsrserver.properties"), properties);
		Files.write(dir.resolve("hosts.properties"), hosts);
		// The test's own java binary and class path let the program find its classes and JDBC
		// drivers; stderr is merged into stdout.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "JTsrServer").directory(dir.toFile()).redirectErrorStream(true).start();
		// StringBuffer because the reader thread appends while this thread calls indexOf.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> output.append(line).append('\n')));
		reader.start();
		long deadline = System.currentTimeMillis() + 120000;
		// With no expected texts, allMatch on an empty stream is true, so waiting would stop at
		// once.
		while (process.isAlive() && System.currentTimeMillis() < deadline && !List.of(expected).stream().allMatch(text -> output.indexOf(text) >= 0))
			Thread.sleep(200);
		// Read before destroy, so a process still alive reports null rather than the code its
		// killing would give.
		Integer exitCode = process.isAlive() ? null : process.exitValue();
		process.destroy();
		process.waitFor();
		// Joining the reader after waitFor makes output hold everything printed before the checks
		// below.
		reader.join();
		for (String text : expected)
			assertTrue(output.indexOf(text) >= 0, "missing '" + text + "' in:\n" + output);
		return new Run(output.toString(), exitCode);
	}

	/** Serves folder over HTTP on a free port and returns its host:port. */
	static String serve(Path folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			// The request path without its leading slash is resolved inside folder; a missing file
			// or a directory answers 404, and length -1 means no body.
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		libraries.add(server);
		// Returned as localhost with the bound port, the form stored in hosts.properties and
		// expected in IPADDRESS.
		return "localhost:" + server.getAddress().getPort();
	}

	/** A library with its own machine record and the CSV files of the fs-library stand-in. */
	static String library(Path folder, String machineRecord) throws IOException
	{
		// Only the machine record differs per library; Files.copy without a replace option throws
		// if a target exists, so each call needs a fresh folder.
		Path fs = Files.createDirectories(folder.resolve("FS"));
		Files.writeString(fs.resolve("LIBLG_01_MR.bin"), machineRecord);
		for (String name : List.of("LIBLG_01_CS.bin", "LIBLG_01_LP.bin"))
			Files.copy(Path.of("stubs/fs-library/FS", name), fs.resolve(name));
		return serve(folder);
	}

	/**
	 * Two expected texts per host, in host order, which run waits for and asserts.
	 */
	static String[] imported(List<String> hosts)
	{
		List<String> texts = new ArrayList<>();
		for (String host : hosts)
		{
			texts.add("Mount History entries from " + host);
			texts.add("Library Performance entries from " + host);
		}
		return texts.toArray(new String[0]);
	}

	static String derbyProperties(String database, boolean shuttle)
	{
		// create=true lets Derby create the named database on first connect; each test uses its
		// own name so tables are not shared.
		return "databaseDriver=org.apache.derby.jdbc.ClientDriver\ndatabaseUrl=" + derbyUrl(database)
			+ ";create=true\ndatabaseUsername=tsr\ndatabasePassword=tsr\ndatabaseTable=TSRDATA\nshuttle=" + shuttle + "\n";
	}

	static String derbyUrl(String database)
	{
		return "jdbc:derby://localhost:" + derbyPort + "/" + database;
	}

	static List<String> performanceRows(String url, String host) throws Exception
	{
		// Ordering by TIME and then LOGICAL_LIBRARY keeps the two rows sharing 11:00:00 in a
		// stable order.
		return rows(url, "SELECT LOGICAL_LIBRARY, TIME, EJECTS_TOTAL, EJECTS_MAX, EJECTS_AVG, INSERTS_TOTAL FROM TSRDATA_lp WHERE IPADDRESS = ? ORDER BY TIME, LOGICAL_LIBRARY", host);
	}

	/** Each row of the query, run as the program's user tsr, as its columns joined by commas. */
	static List<String> rows(String url, String sql, String... params) throws Exception
	{
		List<String> rows = new ArrayList<>();
		// Connecting as tsr, the user in every settings text here, matters for Derby, whose
		// default schema is the user name, so unqualified table names find the program's tables.
		try (Connection con = DriverManager.getConnection(url, "tsr", "tsr"); PreparedStatement stmt = con.prepareStatement(sql))
		{
			// JDBC parameter indexes start at 1.
			for (int i = 0; i < params.length; i++)
				stmt.setString(i + 1, params[i]);
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next())
			{
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
					columns.add(resultSet.getString(i));
				rows.add(String.join(",", columns));
			}
		}
		return rows;
	}
}
