// Stand-in for the remote IP interface of a Phabrix SX unit (a device these machines lack).
// It keeps the controls of stubs/sx-unit.properties in memory and answers Conn's frames from them.
// Start it from the project's root: java stubs/SxUnit.java [port] [disabled]

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SxUnit {

	static final int MSG_ACK = 0;
	static final int MSG_NACK = 1;
	static final int MSG_SET_VALUE = 5;
	static final int MSG_SET_TEXT = 6;
	static final int MSG_GET_TEXT = 20;
	static final int MSG_GET_VALUE = 21;
	static final int MSG_GET_ITEM_COUNT = 23;
	static final int MSG_GET_ITEM_TEXT = 25;
	static final int MSG_RET_TEXT = 30;
	static final int MSG_RET_VALUE = 31;
	static final int MSG_RET_ITEM_COUNT = 33;
	static final int MSG_RET_ITEM_TEXT = 35;

	static final int RemoteDisabled = -5;

	final Properties Controls = new Properties();
	final boolean Disabled;
	final ServerSocket Server;

	/**
	 * Load the controls and listen on 127.0.0.1
	 * 
	 * @param Port : port to listen on, 0 for a free one
	 * @param Disabled : answer every frame with "remote disabled"
	 */
	public SxUnit(int Port, boolean Disabled) throws IOException
	{
		try (InputStreamReader Reader = new InputStreamReader(new FileInputStream("stubs/sx-unit.properties"), StandardCharsets.UTF_8)) {
			Controls.load(Reader);
		}
		this.Disabled = Disabled;
		Server = new ServerSocket(Port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Serve one connection after another until the listening socket is closed
	 */
	public void Serve()
	{
		while (true) {
			try (Socket Client = Server.accept()) {
				DataInputStream In = new DataInputStream(Client.getInputStream());
				OutputStream Out = Client.getOutputStream();
				byte[] Frame = new byte[20];
				while (true) {
					In.readFully(Frame);
					ByteBuffer Request = ByteBuffer.wrap(Frame).order(ByteOrder.LITTLE_ENDIAN);
					byte[] Data = new byte[Request.getShort(8) & 0xffff];
					In.readFully(Data);
					Out.write(Answer(Request.getShort(4) & 0xffff, Request.getShort(6) & 0xffff, Request.getInt(12), Request.getInt(16), Data));
				}
			} catch (EOFException e) {
				// the client closed: serve the next one
			} catch (IOException e) {
				if (Server.isClosed())
					return;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carry out one request on the controls and build the reply
	 */
	byte[] Answer(int Instruction, int Id, int Index, int Extra, byte[] Data)
	{
		if (Disabled)
			return Reply(MSG_NACK, Id, RemoteDisabled, "");

		String Value = Controls.getProperty(Id + ".value");
		String Text = Controls.getProperty(Id + ".text");
		String Items = Controls.getProperty(Id + ".items");
		if (Value == null && Text == null && Items == null)
			return Reply(MSG_NACK, Id, 0, "");
		String[] ItemList = Items == null ? new String[0] : Items.split(",");

		switch (Instruction) {
		case MSG_SET_VALUE:
			Controls.setProperty(Id + ".value", String.valueOf(Extra));
			return Reply(MSG_ACK, Id, 0, "");
		case MSG_SET_TEXT:
			// the text ends at a 0 byte, when there is one
			Controls.setProperty(Id + ".text", new String(Data, StandardCharsets.UTF_8).split("\0", -1)[0]);
			return Reply(MSG_ACK, Id, 0, "");
		case MSG_GET_VALUE:
			return Reply(MSG_RET_VALUE, Id, Value == null ? 0 : Integer.parseInt(Value), "");
		case MSG_GET_ITEM_COUNT:
			return Reply(MSG_RET_ITEM_COUNT, Id, ItemList.length, "");
		case MSG_GET_TEXT:
			return Reply(MSG_RET_TEXT, Id, 0, Text == null ? "" : Text);
		case MSG_GET_ITEM_TEXT:
			if (Index >= 0 && Index < ItemList.length)
				return Reply(MSG_RET_ITEM_TEXT, Id, 0, ItemList[Index]);
		}
		return Reply(MSG_NACK, Id, 0, "");
	}

	/**
	 * A 20 byte frame with the result code, the text's size and the value, then the text
	 */
	byte[] Reply(int ResultCode, int Id, int Value, String Text)
	{
		byte[] TextBytes = Text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer Frame = ByteBuffer.allocate(20 + TextBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		Frame.put(new byte[] { 0x12, (byte) 0xCB, 0x5A, (byte) 0xA5 });
		Frame.putShort((short) ResultCode).putShort((short) Id).putShort((short) TextBytes.length).putShort((short) 0);
		Frame.putInt(0).putInt(Value).put(TextBytes);
		return Frame.array();
	}

	public static void main(String[] args) throws IOException
	{
		int Port = args.length > 0 ? Integer.parseInt(args[0]) : 2100;
		SxUnit Unit = new SxUnit(Port, args.length > 1 && args[1].equals("disabled"));
		System.out.println("SX unit stand-in listening on " + Unit.Server.getLocalSocketAddress() + (Unit.Disabled ? " (remote disabled)" : ""));
		Unit.Serve();
	}
}
