/*
 * Stand-in for the BLE door device that BleService's key opens (no such device exists here): a
 * peripheral driven through Robolectric's Bluetooth shadows.
 * - advertise() puts the scan record BleService looks for (16-bit service 0xFDE6, manufacturer
 *   data with a company id and the 9-byte device mac) into the adapter's LE scanner, and accepts
 *   GATT connections to its Bluetooth address: service FDE6 with the write characteristic FDE7 and
 *   the indicate characteristic FDE8 (descriptor 0x2902).
 * - It answers the frames the app writes after decoding them with the key it knows: 68 (dynamic
 *   password request) gets CC with its random; 69 (open door) gets D0 with its battery, 6C (floor
 *   unlock) and 6D (hall call) get D1, each with status 0 when the frame decrypts to what it
 *   expects and 1 when not; 6B (set password) gets CF, and from then on it knows the new key.
 * It sits in the library's package to share the protocol's key mixing (FrameEncoder) with the key,
 * as the real device shares that protocol.
 */
package cn.com.milevia.rfBleService;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.milevia.rfBleService.util.ByteUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DoorDevice {
    private static final UUID SERVICE = UUID.fromString("0000fde6-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fde7-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE = UUID.fromString("0000fde8-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final byte[] mac;
    private byte[] key;
    private final int battery;
    /** What it did with each command, e.g. "69 type=1 ok" or "6D phone=013800001011 param=1 refused". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The output time (seconds the door stays open) of the last open command. */
    public volatile int outputTime;

    private final FrameEncoder encoder = new FrameEncoder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final byte[] devRand = new byte[4];
    private byte[] appRand;
    private byte[] frame;
    private int received;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic indicate;

    /** address: its Bluetooth address; macHex: the 9-byte device mac; keyHex: its 16-byte key (32 hex digits). */
    public DoorDevice(String address, String macHex, String keyHex, int battery) {
        this.address = address;
        this.mac = bytes(macHex);
        this.key = bytes(keyHex);
        this.battery = battery;
    }

    public String key() {
        return ByteUtils.byte2HexString(key);
    }

    /** Advertises with this signal strength (the key ignores -97 and weaker) and takes connections. */
    public void advertise(Context context, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Flags; 16-bit service FDE6; manufacturer data: company id, then the mac.
        byte[] record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE6, (byte) 0xFD, 12, (byte) 0xFF, 0x5A, 0x00}, 20);
        System.arraycopy(mac, 0, record, 11, 9);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    private void accept(BluetoothGatt connection) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic ind = new BluetoothGattCharacteristic(INDICATE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        ind.addDescriptor(new BluetoothGattDescriptor(BleService.DESC_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(ind);
        final ShadowBluetoothGatt shadow = shadowOf(connection);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ind);
        gatt = connection;
        indicate = ind;
        app = shadow.getGattCallback();
        frame = null;
        // Sees what the app writes, and passes every event on to the app's callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // As on a phone the change arrives later, and never once the app has closed the connection.
                main.post(() -> {
                    if (!shadow.isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                receive(value);
            }
        });
        // Connected; the app hears of it once connectGatt has returned (the callback above posts it).
        shadow.notifyConnection(address);
    }

    /** Joins the parts of a frame: FE 01 L ..., L being the whole frame's length. */
    private void receive(byte[] part) {
        if (frame == null) {
            if (part.length < 5 || part[0] != -2 || part[1] != 1) {
                return;
            }
            frame = new byte[part[2]];
            received = 0;
        }
        System.arraycopy(part, 0, frame, received, Math.min(part.length, frame.length - received));
        received += part.length;
        if (received >= frame.length) {
            byte[] whole = frame;
            frame = null;
            answer(whole);
        }
    }

    private void answer(byte[] f) {
        byte seq = f[4];
        switch (f[3]) {
            case 0x68: // dynamic password: keep the app's random, give ours
                appRand = Arrays.copyOfRange(f, 5, 9);
                new Random().nextBytes(devRand);
                reply(0xCC, seq, 0, devRand);
                break;
            case 0x69: { // open door: type, output time, 16 encrypted bytes
                byte type = f[5];
                outputTime = (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
                byte[] p = decrypt(sessionKey(), Arrays.copyOfRange(f, 8, 24));
                boolean ok = type == 0
                        ? Arrays.equals(p, encoder.buildPhoneFrame(Arrays.copyOfRange(p, 4, 10), devRand))
                        : Arrays.equals(p, encoder.buildFrame(devRand, mac, type, appRand));
                log.add("69 type=" + type + (type == 0 ? " phone=" + ByteUtils.byte2HexString(Arrays.copyOfRange(p, 4, 10)) : "")
                        + (ok ? " ok" : " refused"));
                reply(0xD0, seq, ok ? 0 : 1, (byte) battery);
                break;
            }
            case 0x6C: // floor unlock
            case 0x6D: { // hall call
                byte[] p = decrypt(sessionKey(), Arrays.copyOfRange(f, 5, 21));
                boolean ok = Arrays.equals(p, encoder.buildParamFrame(Arrays.copyOfRange(p, 6, 12), devRand, p[12]));
                log.add(String.format("%02X phone=%s param=%d %s", f[3], ByteUtils.byte2HexString(Arrays.copyOfRange(p, 6, 12)),
                        p[12], ok ? "ok" : "refused"));
                reply(0xD1, seq, ok ? 0 : 1);
                break;
            }
            case 0x6B: { // set password: "RFM-KY", then the password encrypted under the zero key
                boolean ok = new String(f, 5, 6, StandardCharsets.US_ASCII).equals("RFM-KY");
                if (ok) {
                    key = decrypt(new byte[16], Arrays.copyOfRange(f, 11, 27));
                }
                log.add("6B " + (ok ? "ok" : "refused"));
                reply(0xCF, seq, ok ? 0 : 1);
                break;
            }
            default:
                log.add(String.format("%02X unknown", f[3]));
        }
    }

    /** The key both sides derive from the device key, the device mac and the app's random. */
    private byte[] sessionKey() {
        return encoder.mixBytes(encoder.scramble(key, mac), appRand);
    }

    private void reply(int cmd, byte seq, int status, byte... data) {
        byte[] r = new byte[6 + data.length];
        r[0] = -2;
        r[1] = 1;
        r[2] = (byte) r.length;
        r[3] = (byte) cmd;
        r[4] = seq;
        r[5] = (byte) status;
        System.arraycopy(data, 0, r, 6, data.length);
        indicate.setValue(r);
        app.onCharacteristicChanged(gatt, indicate);
    }

    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
