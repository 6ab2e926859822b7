/*
 * Plays phones against the app's BLE controller service: a shadow GATT server records what the app
 * notifies, and the tests drive its callback with connections, subscriptions, reads and writes.
 * Helpers connect a phone, subscribe it to the indicate and message characteristics, write JSON
 * lines whole or in prepared parts, and read back the notified lines as JSON. The tests cover
 * joining up to eight players, steering, pausing and recolouring, player and game messages, a
 * phone leaving, adapter shutdown with its LED blinking, and lines that must be ignored.
 * startWithBluetooth must run first, since it fetches the server and callback every helper uses.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.view.View;

import app.BaseApplication;
import app.CoreApplication;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.PlayerInfo;
import game.RemoteDevice;
import game.ServerPlayerInfo;
import game.elements.player.Player;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import testing.AppTest;

/**
 * Phones as controllers: the test plays the phone through the GATT server callback and reads the
 * notifications the server sends back.
 */
@Config(shadows = ControlHandlerTest.RecordingGattServer.class)
public class ControlHandlerTest extends AppTest {

	/**
	 * Lookups by these identifiers must match the service the connector registers; a mismatch
	 * makes getService or getCharacteristic return null and the helpers fail.
	 */
	private static final UUID SERVICE = UUID.fromString("75577b17-5d27-4587-2323-d5f7d2327077");
	private static final UUID READ = UUID.fromString("75577b23-5d27-4587-2323-d5f7d2327077");
	private static final UUID WRITE = UUID.fromString("75577b25-5d27-4587-2323-d5f7d2327077");
	private static final UUID INDICATE = UUID.fromString("75577b27-5d27-4587-2323-d5f7d2327077");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The shadow server also records the notifications and indications, which the radio would carry
	 * to the phone; the phone takes only the kind that the characteristic declares.
	 */
	@Implements(BluetoothGattServer.class)
	public static class RecordingGattServer extends ShadowBluetoothGattServer {
		/**
		 * Each entry is the phone address, the characteristic UUID and the sent bytes as UTF-8
		 * text.
		 */
		final List<String[]> notified = new ArrayList<>();   // address, characteristic, text

		@Implementation
		protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
			// confirm asks for an indication, otherwise a notification.
			int kind = confirm ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			// A characteristic that does not declare that kind gets nothing recorded, yet the call
			// still reports success.
			if ((c.getProperties() & kind) == 0) return true;
			notified.add(new String[] {device.getAddress(), c.getUuid().toString(), new String(c.getValue(), StandardCharsets.UTF_8)});
			return true;
		}
	}

	/** A tablet whose adapter offers no LE advertising. */
	@Implements(BluetoothAdapter.class)
	public static class NoLeAdvertiser extends ShadowBluetoothAdapter {
		/**
		 * Returning null makes the adapter look as if it has no LE advertiser.
		 */
		@Implementation
		protected BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
			return null;
		}
	}

	private BluetoothGattServer server;
	private BluetoothGattServerCallback phones;

	private void startWithBluetooth() throws Exception {
		// The adapter must be on before the app starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startApp();
		// The server sits in a private field of the connector, so it is read by reflection.
		Field f = BluetoothLEConnector.class.getDeclaredField("bleGattServer");
		f.setAccessible(true);
		server = (BluetoothGattServer) f.get(BaseApplication.getBluetoothConnector());
		// The callback is how the test speaks as a phone, since it is what the app registered with
		// the server.
		phones = shadowOf(server).getGattServerCallback();
	}

	private RecordingGattServer shadowServer() {
		// The @Config on the class makes this the recording shadow.
		return Shadow.extract(server);
	}

	/** A phone connects and subscribes to the indicate characteristic, then to the messages. */
	private BluetoothDevice connect(String address) {
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance(address);
		phones.onConnectionStateChange(phone, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// The indicate characteristic is subscribed first, with the indication value written to
		// its descriptor.
		phones.onDescriptorWriteRequest(phone, 1, server.getService(SERVICE).getCharacteristic(INDICATE).getDescriptor(CCCD),
				false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		BluetoothGattDescriptor messages = server.getService(SERVICE).getCharacteristic(READ).getDescriptor(CCCD);
		assertNotNull(messages);
		phones.onDescriptorWriteRequest(phone, 1, messages, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Runs the handler so the identity indication sent on subscription is recorded.
		idle(0);
		return phone;
	}

	private void write(BluetoothDevice phone, String line) {
		// A single write with no preparation and offset 0, asking for a response.
		phones.onCharacteristicWriteRequest(phone, 2, server.getService(SERVICE).getCharacteristic(WRITE),
				false, true, 0, line.getBytes(StandardCharsets.UTF_8));
		idle(0);
	}

	/** A line longer than one packet, as a phone writes it: two prepared parts, then the execute. */
	private void writeInParts(BluetoothDevice phone, String line) {
		BluetoothGattCharacteristic c = server.getService(SERVICE).getCharacteristic(WRITE);
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		// The line is split at half its bytes; 40 bytes go out as 0..20 and then 20..40 at offset
		// 20.
		int half = bytes.length / 2;
		phones.onCharacteristicWriteRequest(phone, 3, c, true, true, 0, Arrays.copyOfRange(bytes, 0, half));
		phones.onCharacteristicWriteRequest(phone, 4, c, true, true, half, Arrays.copyOfRange(bytes, half, bytes.length));
		// The execute must add exactly one response to the ones the prepared parts got.
		int answered = shadowServer().getResponses().size();
		phones.onExecuteWrite(phone, 5, true);
		assertEquals(answered + 1, shadowServer().getResponses().size());
		idle(0);
	}

	/** The phone reads the identity from the offset on, as its long read does; the last answer. */
	private byte[] read(BluetoothDevice phone, int offset) {
		BluetoothGattCharacteristic c = server.getService(SERVICE).getCharacteristic(READ);
		assertTrue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
		phones.onCharacteristicReadRequest(phone, 6, offset, c);
		List<byte[]> answers = shadowServer().getResponses();
		return answers.get(answers.size() - 1);
	}

	/** The lines notified to the phone on the given characteristic, as JSON. */
	private List<JSONObject> received(BluetoothDevice phone, UUID characteristic) throws Exception {
		List<JSONObject> lines = new ArrayList<>();
		// Keeps only this phone's lines on the given characteristic and parses each as JSON.
		for (String[] n : shadowServer().notified) {
			if (n[0].equals(phone.getAddress()) && n[1].equals(characteristic.toString())) {
				lines.add(new JSONObject(n[2]));
			}
		}
		return lines;
	}

	/**
	 * The latest message of the given kind, or null when none was sent.
	 */
	private JSONObject last(BluetoothDevice phone, String msg) throws Exception {
		JSONObject found = null;
		for (JSONObject line : received(phone, READ)) {
			if (line.getString("msg").equals(msg)) found = line;
		}
		return found;
	}

	private PlayerInfo playerOf(BluetoothDevice phone) {
		// A player belongs to the phone when its remote is the very object the connector keeps for
		// that address.
		RemoteDevice rd = BaseApplication.getBluetoothConnector().getBLERemote(phone.getAddress());
		for (PlayerInfo pi : BaseGame.state().getSortedPlayers()) {
			if (pi.getRemote() == rd) return pi;
		}
		return null;
	}

	private PlayerInfo join(String address) {
		BluetoothDevice phone = connect(address);
		write(phone, "{\"msg\":\"join\"}");
		return playerOf(phone);
	}

	/** Colours of the circles the view draws (the score view draws one per listed player). */
	private static List<Integer> circles(View view) {
		List<Integer> colours = new ArrayList<>();
		// The canvas is backed by a bitmap of the view's size, but only circle colours are
		// recorded.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				colours.add(paint.getColor());
			}
		};
		view.draw(canvas);
		return colours;
	}

	private boolean ledLitWithin(long millis) {
		// Polls every 100 ms and stops at the first moment the LED is lit.
		for (long t = 0; t < millis; t += 100) {
			idle(100);
			if (BluetoothConnector.bluetoothDiscoveringLEDState) return true;
		}
		return false;
	}

	@Test
	public void aPhoneJoins() throws Exception {
		startWithBluetooth();
		BluetoothDevice phone = connect("00:11:22:33:44:01");
		List<JSONObject> identity = received(phone, INDICATE);
		assertEquals(1, identity.size());
		// The identity carries the app's random id and says joining is open.
		assertEquals(CoreApplication.getAppRandomIdStr(), identity.get(0).getString("id"));
		assertTrue(identity.get(0).getBoolean("join"));
		byte[] whole = read(phone, 0);
		assertEquals(CoreApplication.getAppRandomIdStr(), new JSONObject(new String(whole, StandardCharsets.UTF_8)).getString("id"));
		// A read from offset 20 returns the same bytes as the tail of the whole read.
		assertArrayEquals(Arrays.copyOfRange(whole, 20, whole.length), read(phone, 20));

		write(phone, "{\"msg\":\"join\"}");
		PlayerInfo pi = playerOf(phone);
		assertEquals(1, pi.getPlayerNumber());
		assertTrue(pi.getPlayerColor() > 0);
		JSONObject info = last(phone, "player");
		assertEquals(1, info.getInt("number"));
		assertEquals(pi.getPlayerColorValue(), info.getInt("color"));
		assertEquals(0, info.getInt("score"));
		// A fresh player reports 3 lives and 0 score.
		assertEquals(3, info.getInt("lives"));
		assertTrue(circles(BaseGame.activity().findViewById(R.id.score_view)).contains(pi.getPlayerColorValue()));

		// Phones 2 to 8 take the next slots, none sharing the first player's colour.
		for (int i = 2; i <= 8; i++) {
			PlayerInfo other = join("00:11:22:33:44:0" + i);
			assertEquals(i, other.getPlayerNumber());
			assertNotEquals(pi.getPlayerColor(), other.getPlayerColor());
		}
		BluetoothDevice ninth = connect("00:11:22:33:44:09");
		// With eight players the identity sent to the ninth says joining is closed.
		assertFalse(received(ninth, INDICATE).get(0).getBoolean("join"));
		write(ninth, "{\"msg\":\"join\"}");
		assertNull(playerOf(ninth));
		assertEquals(8, BaseGame.state().getPlayers().size());
		// The refused phone hears the state GAMEOVER but never a player message.
		assertEquals("GAMEOVER", last(ninth, "state").getString("state"));
		assertNull(last(ninth, "player"));
	}

	@Test
	public void playingFromThePhone() throws Exception {
		startWithBluetooth();
		BluetoothDevice phone = connect("00:11:22:33:44:01");
		write(phone, "{\"msg\":\"join\"}");
		ServerPlayerInfo pi = (ServerPlayerInfo) playerOf(phone);
		press("Start");
		assertTrue(BaseGame.state().isGameRunning());
		Player figure = pi.getPlayer();
		assertNotNull(figure);
		assertEquals("PLAYING", last(phone, "state").getString("state"));

		float x = figure.getPosition().x;
		// LEFT alone steers at 180 degrees.
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[\"LEFT\"]}");
		assertTrue(figure.isMoving());
		assertEquals(180f, figure.getControllerDirection(), 0.01f);
		step(0.5);
		assertTrue(figure.getPosition().x < x);
		// Sent in prepared parts; UP with RIGHT steers at 45 degrees.
		writeInParts(phone, "{\"msg\":\"buttons\",\"pressed\":[\"UP\",\"RIGHT\"]}");
		assertEquals(45f, figure.getControllerDirection(), 0.01f);
		// Opposite buttons together stop the figure.
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[\"UP\",\"DOWN\"]}");
		assertFalse(figure.isMoving());
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[\"UP\"]}");
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[]}");
		assertFalse(figure.isMoving());

		// A second pause resumes, each change notified as a state.
		write(phone, "{\"msg\":\"pause\"}");
		assertTrue(BaseGame.state().isGamePaused());
		assertEquals("PAUSED", last(phone, "state").getString("state"));
		write(phone, "{\"msg\":\"pause\"}");
		assertTrue(BaseGame.state().isGameRunning());
		assertEquals("PLAYING", last(phone, "state").getString("state"));

		int colour = pi.getPlayerColor();
		write(phone, "{\"msg\":\"color\"}");
		assertNotEquals(colour, pi.getPlayerColor());
		assertEquals(pi.getPlayerColorValue(), last(phone, "player").getInt("color"));

		// Setting health notifies the phone with the new value.
		pi.setHealth(0.5f);
		assertEquals(0.5, last(phone, "health").getDouble("health"), 0.001);

		// Holding LEFT for 6 s of game time runs the figure into something, reported as a
		// collision with value 1.
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[\"LEFT\"]}");
		step(6);
		assertEquals(1, last(phone, "collision").getInt("value"));

		pi.addScore(40);
		// Losing one of three lives leaves 2 and sends no die message.
		figure.lostLife();
		idle(0);
		assertEquals(40, last(phone, "player").getInt("score"));
		assertEquals(2, last(phone, "player").getInt("lives"));
		assertNull(last(phone, "die"));
		figure.lostLife();
		figure.lostLife();
		// With the last life gone and 3.5 s passed, the sole player dies and the game ends.
		step(3.5);
		assertEquals(0, last(phone, "player").getInt("lives"));
		assertNotNull(last(phone, "die"));
		assertTrue(BaseGame.state().isGameOver());
	}

	@Test
	@Config(shadows = NoLeAdvertiser.class)
	public void aTabletWithoutLeAdvertisingServesPhones() throws Exception {
		startWithBluetooth();
		// Without LE advertising the GATT server still serves, so the phone gets its identity.
		assertEquals(1, received(connect("00:11:22:33:44:01"), INDICATE).size());
	}

	@Test
	public void aPhoneLeaves() throws Exception {
		startWithBluetooth();
		assertTrue(BaseApplication.getBluetoothConnector().isDiscoverable());
		// The discovery LED lights within 500 ms, goes dark after two seconds and lights again
		// within 20 s.
		assertTrue(ledLitWithin(500));
		idle(2000);
		assertFalse(BluetoothConnector.bluetoothDiscoveringLEDState);
		assertTrue(ledLitWithin(20000));

		BluetoothDevice stays = connect("00:11:22:33:44:01");
		BluetoothDevice leaves = connect("00:11:22:33:44:02");
		write(stays, "{\"msg\":\"join\"}");
		write(leaves, "{\"msg\":\"join\"}");
		ServerPlayerInfo left = (ServerPlayerInfo) playerOf(leaves);
		// Disconnects the second phone through the server callback.
		phones.onConnectionStateChange(leaves, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
		assertFalse(left.getRemote().isConnected());
		// Only the connected player gets a figure, so the player list holds one.
		press("Start");
		assertNotNull(((ServerPlayerInfo) playerOf(stays)).getPlayer());
		assertNull(left.getPlayer());
		assertEquals(1, BaseGame.state().getPlayerList().size());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The adapter turned off and the broadcast delivered, discovery stops and the LED stays
		// dark for 20 s.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle(0);
		assertFalse(BaseApplication.getBluetoothConnector().isDiscoverable());
		assertFalse(ledLitWithin(20000));
	}

	@Test
	public void unknownMalformedAndStrayLinesAreIgnored() throws Exception {
		startWithBluetooth();
		BluetoothDevice phone = connect("00:11:22:33:44:01");
		BluetoothDevice stranger = connect("00:11:22:33:44:02");
		write(phone, "{\"msg\":\"join\"}");
		// A second join from the same phone adds no player.
		write(phone, "{\"msg\":\"join\"}");
		assertEquals(1, BaseGame.state().getPlayers().size());
		PlayerInfo pi = playerOf(phone);
		press("Start");
		Player figure = ((ServerPlayerInfo) pi).getPlayer();
		// Counts the notifications so far; the ignored lines must send none.
		int sent = shadowServer().notified.size();

		// Empty, non-JSON, unknown kind, no msg, an array, an unknown button and buttons without a
		// list.
		for (String line : new String[] {"", "hello", "{\"msg\":\"dance\"}", "{\"pressed\":[\"UP\"]}", "[1,2]",
				"{\"msg\":\"buttons\",\"pressed\":[\"JUMP\"]}", "{\"msg\":\"buttons\"}"}) {
			write(phone, line);
		}
		// a phone without a player steers, pauses and recolours nothing; a running game takes no one
		write(stranger, "{\"msg\":\"buttons\",\"pressed\":[\"UP\"]}");
		write(stranger, "{\"msg\":\"pause\"}");
		write(stranger, "{\"msg\":\"color\"}");
		// a line for an address the connector has never seen
		Message msg = BaseApplication.getControlHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BLE.getValue());
		msg.getData().putString("MSG", "{\"msg\":\"pause\"}\n");
		msg.getData().putString("BLE", "66:55:44:33:22:11");
		msg.sendToTarget();
		idle(0);
		assertFalse(figure.isMoving());
		assertTrue(BaseGame.state().isGameRunning());
		assertEquals(sent, shadowServer().notified.size());
		// Joining while the game runs is refused with state GAMEOVER.
		write(stranger, "{\"msg\":\"join\"}");
		assertNull(playerOf(stranger));
		assertEquals("GAMEOVER", last(stranger, "state").getString("state"));

		// A valid line still steers, so the junk left the handler working.
		write(phone, "{\"msg\":\"buttons\",\"pressed\":[\"DOWN\"]}");
		assertTrue(figure.isMoving());
	}
}
