/*
 * Runs Conn against a local SxUnit server that each test starts on a free loopback port. StartUnit
 * runs the server's accept loop on a daemon thread and publishes its address through the sx.host
 * and sx.port system properties, which Conn is expected to read. Expected answers come from the
 * same properties file the server loads, so the assertions follow that file. Each test closes the
 * listening socket at its end, and that stops the serving loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

/**
 * Each job of Conn against the stand-in for the SX unit (stubs/SxUnit.java) on a free loopback port
 */
public class ConnTest {

	/**
	 * Start a stand-in and point Conn at it
	 */
	static SxUnit StartUnit(boolean Disabled) throws IOException
	{
		// Port 0 lets the system choose a free port, which is read back below.
		SxUnit Unit = new SxUnit(0, Disabled);
		Thread Serving = new Thread(Unit::Serve);
		// A daemon thread cannot keep the JVM running if a server is left open.
		Serving.setDaemon(true);
		Serving.start();
		// These properties are global, so each StartUnit call redirects every later connection to
		// the newest server.
		System.setProperty("sx.host", "127.0.0.1");
		System.setProperty("sx.port", String.valueOf(Unit.Server.getLocalPort()));
		return Unit;
	}

	@Test(timeout = 30000)
	public void MainPrintsTheUnitsAnswersAndLeavesItsSettings() throws IOException
	{
		SxUnit Unit = StartUnit(false);
		Properties Controls = new Properties();
		try (InputStreamReader Reader = new InputStreamReader(new FileInputStream("stubs/sx-unit.properties"), StandardCharsets.UTF_8)) {
			Controls.load(Reader);
		}
		// The third item is indexed below, so the file must list at least three comma-separated
		// items.
		String[] LinkTypes = Controls.getProperty("36.items").split(",");

		PrintStream Console = System.out;
		ByteArrayOutputStream Printed = new ByteArrayOutputStream();
		// Output printed by main is captured, and the finally block restores the console even if
		// main throws.
		System.setOut(new PrintStream(Printed, true, StandardCharsets.UTF_8));
		try {
			Conn.main(new String[0]);
		} finally {
			System.setOut(Console);
		}
		String Output = Printed.toString(StandardCharsets.UTF_8);
		String End = System.lineSeparator();
		assertTrue(Output.contains(">>>>ANSWER: DolbyLines=" + Controls.getProperty("1547.text") + End));
		assertTrue(Output.contains("Item 3 in the dropdown: " + LinkTypes[2] + End));
		assertTrue(Output.contains("Link Type dropdown: " + LinkTypes.length + End));
		assertTrue(Output.contains("Dolby CRC Errors=" + Controls.getProperty("1452.value") + End));
		assertTrue(Output.contains("DateMonth=" + Controls.getProperty("255.value") + End));
		assertTrue(Output.contains("Ip Address(1st digit) =" + Controls.getProperty("353.value") + End));

		// main closed its connection: a new one sees what it set
		Conn Config = new Conn();
		// The server keeps values it was sent across connections, so 1 and "Phabrix" are the
		// settings main left behind.
		Config.InitPhabrix();
		assertEquals(1, Config.SendSxMsg(Config.MSG_GET_VALUE, 16, 0, 0, ""));
		assertEquals("Phabrix", Config.GetTextSxMsg(Config.MSG_GET_TEXT, 52, 0, 0));
		Config.CloseConn();
		Unit.Server.close();
	}

	@Test
	public void SetThenReadBack() throws IOException
	{
		SxUnit Unit = StartUnit(false);
		Conn Config = new Conn();
		Config.InitPhabrix();
		Config.SendSxMsg(Config.MSG_SET_VALUE, 1452, 0, 42, "");
		assertEquals(42, Config.SendSxMsg(Config.MSG_GET_VALUE, 1452, 0, 0, ""));
		// The server keeps only the text before the 0 byte, and the non-ASCII letter checks the
		// UTF-8 round trip.
		Config.SendSxMsg(Config.MSG_SET_TEXT, 52, 0, 0, "Zwölf" + (char) 0x00);
		assertEquals("Zwölf", Config.GetTextSxMsg(Config.MSG_GET_TEXT, 52, 0, 0));
		Config.CloseConn();
		Unit.Server.close();
	}

	@Test
	public void UnknownControlsItemsPastTheEndAndRemoteDisabled() throws IOException
	{
		SxUnit Unit = StartUnit(false);
		Conn Config = new Conn();
		Config.InitPhabrix();
		// Control 999 does not exist and index 99 is past the list, so both get a NACK with value
		// 0 and empty text.
		assertEquals("", Config.GetTextSxMsg(Config.MSG_GET_TEXT, 999, 0, 0));
		assertEquals(0, Config.SendSxMsg(Config.MSG_GET_VALUE, 999, 0, 0, ""));
		assertEquals("", Config.GetTextSxMsg(Config.MSG_GET_ITEM_TEXT, 36, 99, 0));
		Config.CloseConn();
		Unit.Server.close();

		SxUnit DisabledUnit = StartUnit(true);
		// The same Conn reconnects, now to the disabled server, which answers every frame with a
		// NACK carrying -5.
		Config.InitPhabrix();
		assertEquals(Config.RemoteDisabled, Config.SendSxMsg(Config.MSG_GET_VALUE, 16, 0, 0, ""));
		Config.CloseConn();
		DisabledUnit.Server.close();
	}
}
