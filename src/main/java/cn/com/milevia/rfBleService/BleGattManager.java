/*
 * Drives Android BLE for BleService: it scans for devices advertising either of two service UUIDs,
 * opens and closes GATT connections, and performs reads, writes and notification setup. The
 * request* methods only queue BleRequest objects on bleService. Direct methods such as connect,
 * discoverServices and characteristicNotification issue the GATT call, and gattCallback reports
 * each outcome back to bleService by device address. Open connections live in gattMap, keyed by
 * MAC address; connect fills it, while disconnect, failed connection states and disconnect events
 * empty it and close the handles. A successful connection queues service discovery, so discovery
 * reaches the device through the same request queue.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import cn.com.milevia.rfBleService.util.BondUtils;
import cn.com.milevia.rfBleService.util.RomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class BleGattManager implements IBle, IBleRequestHandler{
	/**
	 * Posts connectGatt onto the service's main looper. It stays null when BLE is unsupported,
	 * until connect creates it.
	 */
	private Handler handler;
	private BluetoothAdapter bluetoothAdapter;
	private BleService bleService;
	/**
	 * Set by requestConnect and read once by connect, which stops scanning and clears it.
	 */
	private boolean autoConnect;
	/**
	 * True only when the constructor found the adapter off and asked it to turn on.
	 */
	private boolean changeAdapterToEnable = false;
	private final static ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
	/**
	 * Each filter matches one advertised service UUID, and the platform reports results that match
	 * any filter in the list.
	 */
	private final static List<ScanFilter> scanFilters = new ArrayList<ScanFilter>(1);
	static {
		scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fde6-0000-1000-8000-00805f9b34fb")).build());
		scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fdeb-0000-1000-8000-00805f9b34fb")).build());
	}
	private final ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
        	BluetoothDevice device = result.getDevice();

            if (device != null) {
            	// Hands the device, the RSSI and the raw advertising record bytes to bleService,
            	// tagged as coming from a scan.
            	bleService.bleDeviceFound(device, result.getRssi(), result.getScanRecord().getBytes(), BleService.DEVICE_SOURCE_SCAN); 
            }
            	
        };
    };

	// 实现BluetoothGattCallback相关方法
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			String macAddress = gatt.getDevice().getAddress();
			bleService.bleCharacteristicChanged(macAddress, characteristic
					.getUuid().toString(), characteristic.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			String macAddress = gatt.getDevice().getAddress();

			// A failed read ends the READ_CHARACTERISTIC request as unsuccessful, and no value is
			// passed on.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				bleService.requestProcessed(macAddress,
						BleRequest.RequestType.READ_CHARACTERISTIC, false);
				return;
			}

			bleService.bleCharacteristicRead(gatt.getDevice().getAddress(),
					characteristic.getUuid().toString(), status,
					characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			String macAddress = gatt.getDevice().getAddress();

			// On failure the write request ends without the success callback.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				bleService.requestProcessed(macAddress,
						BleRequest.RequestType.WRITE_CHARACTERISTIC, false);
				return;
			}

			bleService.bleCharacteristicWrite(gatt.getDevice().getAddress(),
					characteristic.getUuid().toString(), status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String macAddress = gatt.getDevice().getAddress();

			// Any non-success status is handled as a disconnect, whatever newState says. Both the
			// mapped handle and the callback's own handle are closed.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				bleService.bleGattDisConnected(macAddress);

				BluetoothGatt oldGatt = gattMap.remove(macAddress);
				if (oldGatt != null) {
					oldGatt.close();
				}

				gatt.close();
			} else if (newState == BluetoothGatt.STATE_CONNECTED) {
				bleService.bleGattConnected(gatt.getDevice());
				// Service discovery is not started here; it is queued as a DISCOVER_SERVICE
				// request for bleService to run.
				bleService.addBleRequest(new BleRequest(
						BleRequest.RequestType.DISCOVER_SERVICE, macAddress));
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				bleService.bleGattDisConnected(macAddress);

				BluetoothGatt oldGatt;
				// Removing the entry before closing means later lookups by this address return
				// false or null at once.
				oldGatt = gattMap.remove(macAddress);

				if (oldGatt != null) {
					oldGatt.close();
				}

				gatt.close();
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			String macAddress = gatt.getDevice().getAddress();

			// The descriptor write is matched to whatever request bleService holds as current.
			// Writes that arrive during any other request type are ignored.
			BleRequest currentRequest = bleService.getCurrentRequest();

			if (currentRequest.type != BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION
					&& currentRequest.type != BleRequest.RequestType.CHARACTERISTIC_INDICATION
					&& currentRequest.type != BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
				return;
			}

			if (status != BluetoothGatt.GATT_SUCCESS) {
				bleService.requestProcessed(macAddress,
						BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION, false);
				return;
			}

			// Example: a current CHARACTERISTIC_INDICATION request sends a successful write to
			// bleCharacteristicIndication.
			if (currentRequest.type == BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
				bleService.bleCharacteristicNotification(macAddress,
						descriptor.getCharacteristic().getUuid().toString(),
						true, status);
			} else if (currentRequest.type == BleRequest.RequestType.CHARACTERISTIC_INDICATION) {
				bleService.bleCharacteristicIndication(macAddress, descriptor
						.getCharacteristic().getUuid().toString(), status);
			} else if (currentRequest.type == BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
				bleService.bleCharacteristicStopNotification(macAddress,
						descriptor.getCharacteristic().getUuid().toString(),
						status);
			} else {

				bleService.bleCharacteristicNotification(macAddress,
						descriptor.getCharacteristic().getUuid().toString(),
						false, status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String macAddress = gatt.getDevice().getAddress();

			// On failure the DISCOVER_SERVICE request ends unsuccessfully and no discovery event
			// is sent.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				bleService.requestProcessed(macAddress,
						BleRequest.RequestType.DISCOVER_SERVICE, false);
				return;
			}

			bleService.bleServiceDiscovered(gatt.getDevice().getAddress());
		}
	};

	/**
	 * Open GATT handles keyed by MAC address. Both connect's posted task and the GATT callbacks
	 * change it, hence the concurrent map. It is created last in the constructor, so it stays null
	 * when BLE is unsupported.
	 */
	private Map<String, BluetoothGatt> gattMap;
	
	private void startLeScan()
	{
		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		
		// Scanning is skipped silently unless a scanner exists and the adapter is fully on, so a
		// call made while the adapter is still turning on does nothing.
		if ( bluetoothLeScanner != null && scanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON )
		{
			bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
		}
	}

	private void stopLeScan()
	{
		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		
		if ( bluetoothLeScanner != null && scanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON )
		{
			bluetoothLeScanner.stopScan(scanCallback);
		}
	}
	
	/**
	 * Synchronized so that a start and a stop from different threads do not interleave on the
	 * scanner.
	 */
	public synchronized void setScanning(boolean scanning) {
		if (scanning) {
			startLeScan();
		} else {
			stopLeScan();
		}
	}

	public BleGattManager(BleService bleService) {

		this.bleService = bleService;

		changeAdapterToEnable = false;
		
		// Without BLE support the constructor returns early, leaving handler, bluetoothAdapter and
		// gattMap null.
		if (!this.bleService.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.bleService.bleNotSupported();
			return;
		}

		this.handler = new Handler(this.bleService.getMainLooper());

		final BluetoothManager bluetoothManager = (BluetoothManager) this.bleService
				.getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			this.bleService.bleNoBtAdapter();
		}

		// enable() only starts the switch-on, so the adapter may still be turning on when the
		// constructor returns.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
			changeAdapterToEnable = true;
		}

		gattMap = new ConcurrentHashMap<String, BluetoothGatt>();
	}

	@Override
	public boolean adapterEnabled() {

		if (bluetoothAdapter == null) {
			return false;
		}

		int state = bluetoothAdapter.getState();

		if (state != BluetoothAdapter.STATE_ON) {
			return false;
		}

		return true;
	}

	@Override
	public boolean characteristicNotification(String address,
			BleCharacteristic characteristic) {

		// The current queued request decides the direction. Any type other than
		// CHARACTERISTIC_STOP_NOTIFICATION enables local delivery, so an indication request also
		// passes true.
		BleRequest currentRequest = bleService.getCurrentRequest();

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null) {
			return false;
		}

		if (characteristic == null) {
			return false;
		}

		boolean notification = currentRequest.type != BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION;

		BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristic
				.getCharacteristic();

		// Two steps are needed: the local flag makes the stack deliver changes, and the descriptor
		// write tells the device to send them.
		if (!gatt.setCharacteristicNotification(bluetoothGattCharacteristic,
				notification)) {
			return false;
		}

		BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic
				.getDescriptor(BleService.DESC_CCC);
		// Returns false if the characteristic has no descriptor with UUID BleService.DESC_CCC. The
		// local flag set above stays as it was set.
		if (descriptor == null) {
			return false;
		}

		byte[] descriptionValue;
		if (currentRequest.type == BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {

			descriptionValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

		} else if (currentRequest.type == BleRequest.RequestType.CHARACTERISTIC_INDICATION) {

			descriptionValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
		} else {
			descriptionValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
		}

		if (!descriptor.setValue(descriptionValue)) {
			return false;
		}

		// True only means the write started; the outcome arrives in onDescriptorWrite.
		return gatt.writeDescriptor(descriptor);
	}

	@Override
	public boolean connect(String address) {
		final BluetoothDevice device = bluetoothAdapter
				.getRemoteDevice(address);

		if (device == null) {
			// connecting failed
			return false;
		}
		
		// remove bond
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			// Any existing bond is removed before connecting. Exceptions from BondUtils are
			// swallowed so that the connect still goes ahead.
			try {
				BondUtils.removeBond(BluetoothDevice.class, device);
			} catch (Exception e) {
			}
		}

		// Any handle left for this address is closed first, so the map keeps at most one handle
		// per address.
		BluetoothGatt oldGatt = gattMap.remove(address);
		if (oldGatt != null) {
			oldGatt.close();
		}

		// For the two ROM identifiers checked here, scanning is left running. On other systems a
		// pending autoConnect stops the scan and clears the flag.
		if (RomUtils.getSystem().equals("sys_oppo")
				|| RomUtils.getSystem().equals("sys_vivo")) {
		} else {
			if (autoConnect) {
				this.setScanning(false);
				autoConnect = false;
			}
		}

		// Created lazily if the constructor returned before making it.
		if (this.handler == null) {
			this.handler = new Handler(bleService.getMainLooper());
		}

		// connectGatt runs on the main looper with autoConnect false, whatever the field holds.
		// The handle enters gattMap only once the post runs, so returning true means the attempt
		// was scheduled, not that the device connected.
		handler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt gatt = device.connectGatt(bleService, false,
						gattCallback);
				if (gatt != null) {
					gattMap.put(device.getAddress(), gatt);
				}
			}
		});

		return true;
	}

	@Override
	public boolean disable() {
		// Reports the missing adapter to bleService before failing.
		if (bluetoothAdapter == null) {
			bleService.bleNoBtAdapter();
			return false;
		}

		return bluetoothAdapter.disable();
	}

	@Override
	public void disconnect(String address) {

		// Unknown addresses are ignored. Otherwise the handle is removed first, then disconnected
		// and closed.
		if (gattMap.containsKey(address)) {
			BluetoothGatt bluetoothGatt = gattMap.remove(address);

			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();

				bluetoothGatt.close();
			}
		}
	}

	@Override
	public boolean discoverServices(String address) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		boolean discovered = gatt.discoverServices();
		// If discovery cannot start, the connection is dropped, so the caller sees false and the
		// handle is already gone.
		if (!discovered) {
			disconnect(address);
		}

		return discovered;
	}

	@Override
	public boolean enable() {
		final BluetoothManager bluetoothManager = (BluetoothManager) bleService
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// Fetches the adapter again, so this can work even when the constructor found none.
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			bleService.bleNoBtAdapter();
			return false;
		}

		try {
			// Polls every 200 ms. count runs from 0 to 20, so at most 21 sleeps (about 4.2 s) pass
			// before it returns false. The calling thread blocks throughout.
			int count = 0;
			// wait until the adapter is off before turning it on again
			while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
				if (count > 20) {
					return false;
				}

				Thread.sleep(200);
				count++;
			}

			bluetoothAdapter.enable();
			// Fixed one-second pause after asking the adapter to turn on, before returning.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return false;
		}

		return true;
	}

	@Override
	public boolean freeCharNotification(String address,
			BleCharacteristic bleCharacteristic) {

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		BluetoothGattCharacteristic characteristic = bleCharacteristic
				.getCharacteristic();

		// Only clears local delivery. No descriptor write is sent, so no onDescriptorWrite
		// follows.
		if (!gatt.setCharacteristicNotification(characteristic, false)) {
			return false;
		}

		return true;
	}

	@Override
	public String getBTAdapterMacAddr() {
		// Returns null when no adapter was found.
		if (bluetoothAdapter != null) {
			return bluetoothAdapter.getAddress();
		}

		return null;
	}

	@Override
	public boolean getIsChangeAdapterToEnable() {
		return changeAdapterToEnable;
	}

	@Override
	public BleGattService getService(String address, UUID uuid) {

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null) {
			return null;
		}

		// The lookup only sees services from a completed discovery on this handle.
		BluetoothGattService service = gatt.getService(uuid);

		if (service == null) {
			return null;
		}

		return new BleGattService(service);
	}

	@Override
	public ArrayList<BleGattService> getServices(String address) {

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null) {
			return null;
		}

		ArrayList<BleGattService> gattServices = new ArrayList<BleGattService>();

		// The list is empty if discovery has not completed; null comes back only when no handle
		// exists.
		List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService service : services) {
			gattServices.add(new BleGattService(service));
		}

		return gattServices;
	}

	@Override
	public boolean isExistDevice(String address) {
		int state = bluetoothAdapter.getState();

		// True means the adapter is on and accepted the address. It does not show that the device
		// is in range.
		if (state != BluetoothAdapter.STATE_ON)
			return false;

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		if (device == null) {
			return false;
		}

		return true;
	}

	@Override
	public boolean readCharacteristic(String address,
			BleCharacteristic characteristic) {

		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		// The read result arrives in onCharacteristicRead; characteristic must be non-null here.
		return gatt.readCharacteristic(characteristic.getCharacteristic());
	}

	@Override
	public boolean requestCharacteristicNotification(String address,
			BleCharacteristic bleCharacteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		// Queues the request using the handle's own address. Returning true means it was queued,
		// and the GATT work happens later.
		bleService.addBleRequest(new BleRequest(
				BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION, gatt.getDevice()
						.getAddress(), bleCharacteristic));

		return true;
	}

	@Override
	public boolean requestConnect(String address) {

		return this.requestConnect(address, false);
	}

	@Override
	public boolean requestConnect(String address, boolean autoConnect) {
		// Stored for the next connect call to read.
		this.autoConnect = autoConnect;

		bleService.addBleRequest(new BleRequest(BleRequest.RequestType.CONNECT_GATT,
				address));

		return true;
	}

	@Override
	public boolean requestIndication(String address,
			BleCharacteristic bleCharacteristic) {

		// Same checks as the other request methods: a handle must exist and the characteristic
		// must be non-null.
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		bleService.addBleRequest(new BleRequest(
				BleRequest.RequestType.CHARACTERISTIC_INDICATION, gatt.getDevice()
						.getAddress(), bleCharacteristic));

		return true;
	}

	@Override
	public boolean requestReadCharacteristic(String address,
			BleCharacteristic bleCharacteristic) {
		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		bleService.addBleRequest(new BleRequest(
				BleRequest.RequestType.READ_CHARACTERISTIC, gatt.getDevice().getAddress(),
				bleCharacteristic));

		return true;
	}

	@Override
	public boolean requestStopNotification(String address,
			BleCharacteristic bleCharacteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		bleService.addBleRequest(new BleRequest(
				BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION, gatt.getDevice()
						.getAddress(), bleCharacteristic));

		return true;
	}

	@Override
	public boolean requestWriteCharacteristic(String address,
			BleCharacteristic bleCharacteristic, String value) {

		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		if (bleCharacteristic == null) {
			return false;
		}

		// The string value travels with the request and is not set on the characteristic here.
		bleService.addBleRequest(new BleRequest(
				BleRequest.RequestType.WRITE_CHARACTERISTIC, gatt.getDevice()
						.getAddress(), bleCharacteristic, value));
		return true;
	}

	@Override
	public void startScan() {
		setScanning(true);
	}

	@Override
	public void stopScan() {
		setScanning(false);
	}

	@Override
	public boolean writeCharacteristic(String address,
			BleCharacteristic characteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		}

		// Sends the value currently set on the characteristic, as put there by
		// BleCharacteristic.writeValue. The result arrives in onCharacteristicWrite.
		return gatt.writeCharacteristic(characteristic.getCharacteristic());
	}


}
