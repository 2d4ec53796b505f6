/*
 * Drives BleService's RfBleKey under Robolectric and checks both what its calls return and what
 * arrives later through its listeners. setUp turns each completion or password callback into a
 * string in the results queue, which await and awaitDevices drain while pumping the main looper.
 * The first test runs the door, ctrlHT, ctrlTK and password calls against an advertising
 * DoorDevice and reads back what it logged. The second feeds scan records in by hand. The third
 * feeds answer frames in by hand, to show how split frames are joined and how device statuses map
 * to results.
 */
package cn.com.milevia.rfBleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.milevia.rfBleService.util.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The key's calls (BleService.RfBleKey) against the door device stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RfBleKeyTest {
    /**
     * MAC is the 9-byte device id in hex, and KEY is 32 hex digits. The third test shows that a
     * shorter key such as "301101" makes openDoor return 1.
     */
    private static final String MAC = "C1F00A651011A1B2C3";
    private static final String KEY = "3011010123456789ABCDEF0011223344";
    private static final String PHONE = "13800001011";

    /**
     * Filled by listener callbacks and drained in arrival order. A test that leaves an unread
     * entry would shift every later await by one.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private BleService service;
    private BleService.RfBleKey key;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Bluetooth LE support is declared and the adapter enabled before BleService is created,
        // so the service starts with Bluetooth on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        service = Robolectric.buildService(BleService.class).create().get();
        key = service.getRfBleKey();
        // Folds the status and optional battery into one string, for example "0 battery 87", or
        // just "0" when battery is null.
        key.setOnCompletedListener((mac, status, battery) -> results.add(status + (battery == null ? "" : " battery " + battery)));
        key.setOnPasswordWriteListener((mac, ret) -> results.add("password " + ret));
    }

    @Test
    public void libraryCallsReachTheirResultsThroughTheDevice() throws Exception {
        // The device advertises at -60. The scan test shows that -96 is still accepted and -97 is
        // rejected.
        DoorDevice device = new DoorDevice("C1:F0:0A:65:10:11", MAC, KEY, 87);
        device.advertise(RuntimeEnvironment.getApplication(), -60);
        byte[] mac = device.mac;
        // init(null) starts discovery. awaitDevices then pumps the main looper until one device is
        // listed, and the checks below fail if it never is.
        assertTrue(key.init(null));
        awaitDevices(1);
        List<BleDevContext> found = key.getDiscoveredDevices();
        assertEquals("C1:F0:0A:65:10:11", found.get(0).address);
        assertEquals(MAC, ByteUtils.byte2HexString(found.get(0).mac));

        // Each call returns 0 once the request is accepted, and the outcome arrives later through
        // the completion listener. The door opens report the device's battery, while ctrlHT and
        // ctrlTK report the status only.
        assertEquals(0, key.openDoor(mac, PHONE, KEY));
        assertEquals("0 battery 87", await());
        assertEquals(0, key.openDoor(mac, KEY));
        assertEquals("0 battery 87", await());
        assertEquals(0, key.ctrlHT(mac, PHONE, KEY, ScanDirection.UP));
        assertEquals("0", await());
        assertEquals(0, key.ctrlHT(mac, PHONE, KEY, ScanDirection.DOWN));
        assertEquals("0", await());
        assertEquals(0, key.ctrlTK(mac, PHONE, KEY, 12));
        assertEquals("0", await());
        // The device logs one line per request, in call order. Opening without a phone gives
        // type=8 instead of type=0, the phone appears with a leading 0, UP gives param=0 and DOWN
        // gives param=1, and ctrlTK's 12 arrives as param=12.
        assertEquals(List.of("69 type=0 phone=013800001011 ok", "69 type=8 ok", "6D phone=013800001011 param=0 ok",
                "6D phone=013800001011 param=1 ok", "6C phone=013800001011 param=12 ok"), new ArrayList<>(device.log));
        // The extra argument, 5, must reach the device as its output time.
        assertEquals(0, key.openDoor(mac, PHONE, 5, KEY));
        assertEquals("0 battery 87", await());
        assertEquals(5, device.outputTime);

        String newKey = "00112233445566778899AABBCCDDEEFF";
        // After the password change succeeds, the old key gets status 1 and the new key opens with
        // battery reported. So the key is checked by the device, not by the library.
        assertEquals(0, key.setDevPassword(mac, newKey));
        assertEquals("password 0", await());
        assertEquals(newKey, device.key());
        assertEquals(0, key.openDoor(mac, 60, KEY));
        assertEquals("1", await());
        assertEquals(0, key.openDoor(mac, 60, newKey));
        assertEquals("0 battery 87", await());

        key.free();
        // Advancing the main looper ten seconds lets any delayed work from free run before its
        // effects are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(key.getDiscoveredDevices().isEmpty());
        // After free, the list is empty and openDoor is refused at once with 1.
        assertEquals(1, key.openDoor(mac, 60, newKey));
    }

    @Test
    public void scanRecordNeedsTheServiceTheMacAndSignal() throws Exception {
        key.init(null);
        byte[] good = {2, 1, 6, 3, 3, (byte) 0xE6, (byte) 0xFD, 12, (byte) 0xFF, 0x5A, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        byte[] other = good.clone();
        other[5] = (byte) 0xEB;
        byte[] noService = good.clone();
        noService[5] = 0x0F;
        noService[6] = 0x18;
        // All four records carry the same mac bytes. Device 2 is dropped for its signal of -97 and
        // device 3 for its service 0x180F. Device 4, with service bytes changed to 0xFDEB and a
        // signal of -96, is kept. Only device 4 is left, so the list holds one entry per mac and
        // the latest accepted address replaces device 1.
        service.bleDeviceFound(adapter.getRemoteDevice("00:00:00:00:00:01"), -60, good, 0);
        service.bleDeviceFound(adapter.getRemoteDevice("00:00:00:00:00:02"), -97, good, 0);
        service.bleDeviceFound(adapter.getRemoteDevice("00:00:00:00:00:03"), -60, noService, 0);
        service.bleDeviceFound(adapter.getRemoteDevice("00:00:00:00:00:04"), -96, other, 0);
        List<BleDevContext> found = key.getDiscoveredDevices();
        assertEquals(1, found.size());
        assertEquals("00:00:00:00:00:04", found.get(0).address);
        assertEquals("010203040506070809", ByteUtils.byte2HexString(found.get(0).mac));
    }

    @Test
    public void framesAreJoinedAndStatusesMapped() throws Exception {
        // A device that is seen but never answers: its answers are fed in by hand.
        key.init(null);
        byte[] record = {3, 3, (byte) 0xE6, (byte) 0xFD, 12, (byte) 0xFF, 0x5A, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        service.bleDeviceFound(adapter.getRemoteDevice("00:00:00:00:00:01"), -60, record, 0);
        byte[] mac = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        String uuid = "0000fde8-0000-1000-8000-00805f9b34fb";

        // Refusals come before any connection. A mac that was never found gives 3, a short key
        // gives 1, the first valid request gives 0, and a second request while that one waits
        // gives 2.
        assertEquals(3, key.openDoor(new byte[9], KEY));
        assertEquals(1, key.openDoor(mac, "301101"));
        assertEquals(0, key.openDoor(mac, KEY));
        assertEquals(2, key.openDoor(mac, KEY));
        // A 7-byte answer arrives as a 5-byte frame followed by the 2 remaining bytes, and is
        // decoded only once all 7 bytes are joined: status 0, battery 50. The earlier frame with 2
        // in its second byte produces no result.
        service.bleCharacteristicChanged("00:00:00:00:00:01", uuid, new byte[]{-2, 2, 7, -48, 1, 0, 50});
        service.bleCharacteristicChanged("00:00:00:00:00:01", uuid, new byte[]{-2, 1, 7, -48, 1});
        assertTrue(results.isEmpty());
        service.bleCharacteristicChanged("00:00:00:00:00:01", uuid, new byte[]{0, 50});
        assertEquals("0 battery 50", results.poll());
        // Reads the private timeout thread by reflection. After the answer, that thread must be
        // gone or stopped.
        Field timeout = BleService.class.getDeclaredField("mRequestTimeout");
        timeout.setAccessible(true);
        Thread polling = (Thread) timeout.get(service);
        assertTrue("the answer ends the connect request's timeout thread", polling == null || !polling.isAlive());

        // Pairs of the device status byte and the result the listener reports: 0→0, 1→1, 16→1,
        // 32→32 and 5→4.
        int[][] statusToResult = {{0, 0}, {1, 1}, {16, 1}, {32, 32}, {5, 4}};
        for (int[] pair : statusToResult) {
            assertEquals(0, key.openDoor(mac, KEY));
            // This 6-byte single-frame answer has no battery byte, so the result is the mapped
            // status alone. Each pass must start with openDoor returning 0, which shows the
            // previous answer freed the key for the next request.
            service.bleCharacteristicChanged("00:00:00:00:00:01", uuid, new byte[]{-2, 1, 6, -47, 1, (byte) pair[0]});
            assertEquals(String.valueOf(pair[1]), results.poll());
        }
    }

    /**
     * Pumps the main looper for up to 250 rounds of 20 ms, about five seconds. It returns without
     * error on timeout, so the checks that follow report the failure.
     */
    private void awaitDevices(int count) throws InterruptedException {
        for (int i = 0; i < 250 && key.getDiscoveredDevices().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits the same way for the next listener string and returns null after about five seconds,
     * which makes the assertEquals calls fail with null.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String r = results.poll(20, TimeUnit.MILLISECONDS);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
