/*
 * Drives short Bluetooth LE sessions with an RF lock or controller: it scans for advertising
 * devices, connects to a chosen one, runs a framed request/response exchange, and reports one
 * result to app listeners. BleService is a bound Service that owns a single BLE manager and a
 * serial queue of BleRequest objects, dispatching one at a time and guarding each with a polling
 * timeout thread. Its ble* callbacks forward into the inner RfBleKey, which holds the
 * per-operation state: the scan cache, the target address, the command step mCurCmd, the
 * received-frame buffer and the random values. A caller must call init before any open or password
 * call, and only one operation may run until callOnCompleted or callOnPasswordEdited sets mIsOver
 * again.
 */
package cn.com.milevia.rfBleService;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import cn.com.milevia.rfBleService.BleRequest.RequestType;
import cn.com.milevia.rfBleService.util.ByteUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleService extends Service {
  private static final String TAG = "blelib";

  public static final int DEVICE_SOURCE_SCAN = 0;

  private final IBinder mBinder = new LocalBinder();
  private IBle mBle;
  private BLESDK mBleSDK;
  private RfBleKey mRfBleKey;

  /**
   * FIFO of pending GATT operations; it also serves as the lock for mCurrentRequest, and it is
   * emptied whenever an operation ends or the link drops.
   */
  private Queue<BleRequest> mRequestQueue = new LinkedList<BleRequest>();
  private BleRequest mCurrentRequest = null;
  private Thread mRequestTimeout;

  /**
   * mCheckTimeout lets clearTimeoutThread stop the polling loop; mElapsed counts 100 ms ticks
   * against mTimeoutLimit.
   */
  private boolean mCheckTimeout = false;
  private int mElapsed = 0;
  private int mTimeoutLimit = 30;

  /**
   * Body of each timeout thread: it polls until the current request has been pending past its
   * limit, then either fails the whole operation with status 2 when the adapter is off, or retries
   * a stuck connect or indication by issuing a fresh connect.
   */
  private Runnable mTimeoutRunnable = new Runnable() {
    public void run() {
      mElapsed = 0;
      try {
        if (mCurrentRequest == null) {
          return;
        }
        // Limits are in 100 ms ticks, so service discovery gets about 5 s, enabling indication
        // about 1 s and everything else about 2 s.
        if (mCurrentRequest.type == RequestType.DISCOVER_SERVICE) mTimeoutLimit = 50;
        else if (mCurrentRequest.type == RequestType.CHARACTERISTIC_INDICATION) mTimeoutLimit = 10;
        else mTimeoutLimit = 20;
        // wait until the timeout has elapsed while a request is still pending
        do {
          // Returning here is how clearTimeoutThread cancels a pending timeout; the loop only ends
          // on its own once the tick count passes the limit while a request is set, e.g. limit 20
          // ends after the 21st tick, about 2.1 s.
          if (!mCheckTimeout) return;
          Thread.sleep(100);
          mElapsed ++;
        } while (mElapsed <= mTimeoutLimit || mCurrentRequest == null);

        // An adapter that is null or switched off cannot recover, so the operation ends with
        // status 2 and no battery value.
        if (mBle == null || !mBle.adapterEnabled()) {
          mRfBleKey.callOnCompleted(2, no_electric_flag);
          return;
        }
        // Only connect and indication requests are retried, and only while the connect counter set
        // up by connect() is below mMaxCount; other request types simply stay pending.
        if (mBle != null && (mCurrentRequest.type == RequestType.CONNECT_GATT || mCurrentRequest.type == RequestType.CHARACTERISTIC_INDICATION)) {
          if (mRfBleKey.mConnectCount < mRfBleKey.mMaxCount) {
            mRfBleKey.mConnectCount++;
            new Thread(new Runnable() {
                public void run() {
                    synchronized (mRequestQueue) {
                        mCurrentRequest = null;
                        mBle.requestConnect(mRfBleKey.mAddress);
                    }
                }}, "th-ble").start();
          }
        }
      } catch (Exception e) {}
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Stops any polling timeout thread so it does not outlive the client binding.
    clearTimeoutThread();
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    mRfBleKey = new RfBleKey(this);
  }

  public RfBleKey getRfBleKey() {
    return mRfBleKey;
  }

  private void clearTimeoutThread() {
    // Joining from the timeout thread itself would wait on itself forever, so that case is
    // skipped; clearing mCheckTimeout makes the loop exit within one 100 ms sleep before the join.
    if (mRequestTimeout == null || mRequestTimeout == Thread.currentThread()) return;
    if (mRequestTimeout.isAlive()) {
      try {
        mCheckTimeout = false;
        mRequestTimeout.join();
        mRequestTimeout = null;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public class LocalBinder extends Binder {
    public BleService getService() {
      return BleService.this;
    }
  }

  /**
   * API 21 and later use BleGattManager, API 18 to 20 use LegacyBleManager; without the LE feature
   * or below API 18 no manager is created, mBle stays null and init returns false.
   */
  private BLESDK getBleSDK() {
    final PackageManager mgr = getPackageManager();
    if (!mgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return BLESDK.NOT_SUPPORTED;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return BLESDK.ANDROID21;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return BLESDK.ANDROID18;
    }
    return BLESDK.NOT_SUPPORTED;
  }

  public enum BLESDK {
    NOT_SUPPORTED, ANDROID18, ANDROID21,
  }

  /**
   * Null battery value passed to completion listeners when no battery reading is available.
   */
  public static final Integer no_electric_flag = null;

  /**
   * Service UUIDs in the Bluetooth base-UUID form; a device counts as a target when it advertises
   * either of the first two short UUIDs, and WRITE_CHAR and INDICATE_CHAR are looked up inside the
   * matching service.
   */
  private static final UUID CONNECT_SHORT1
      = UUID.fromString("0000fde6-0000-1000-8000-00805f9b34fb");
  private static final UUID CONNECT_SHORT2
      = UUID.fromString("0000fdeb-0000-1000-8000-00805f9b34fb");
  private static final UUID WRITE_CHAR
      = UUID.fromString("0000fde7-0000-1000-8000-00805f9b34fb");
  private static final UUID INDICATE_CHAR
      = UUID.fromString("0000fde8-0000-1000-8000-00805f9b34fb");
  public static final UUID DESC_CCC
      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Per-operation state machine for one target at a time. The public entry points validate input
   * and call connect, the GATT callbacks advance mCurCmd through SendMsg, and incoming frames in
   * bleCharacteristicChanged pick the next step or the final status.
   */
  public class RfBleKey {

    private static final int MAC_LENGTH = 9;

    private BleService mService;
    private BleGattService mGattService;
    private BleCharacteristic mIndicateChar;
    private BleCharacteristic mWriteChar;
    private long nowscantime;
    private long lastscantime;
    private int scanflag;

    private OnCompletedListener mOnCompletedListener;
    private OnPasswordWriteListener mOnPasswordWriteListener;
    private OnBleDevListChangeListener mOnBleDevListChangeListener;

    private ArrayList<byte[]> mWhitelist = null;
    private int mConnectCount = 0;
    private int mMaxCount = 3;
    private Timer mTimer;

    /**
     * Reassembly buffer for one incoming frame; a frame larger than 40 bytes is never accepted.
     */
    private byte[] mReceiveDatas = new byte[40];
    private int mReceivePos;
    private boolean mIsOver = true;
    private boolean mIsInit = false;
    private boolean mHasReceiveHead = false;
    private int mCurCmd;
    private String mAddress;

    private byte[] mkeyVendor = null;
    private byte[] mDevPassword = null;
    private int mAction = ACTION_OPENDOOR;
    /**
     * Sequence byte placed in every outgoing frame and advanced once for each recognised reply; it
     * is never reset between operations.
     */
    private byte nSeq = 0;

    private int mOutputTime = 10;
    private int mOpenType;
    private byte[] mOpenPhone = null;
    private int mParam;

    private byte[] mac = new byte[MAC_LENGTH];
    private byte[] randDev = new byte[4];
    private byte[] ciphertext;
    /**
     * A random int fixed for the lifetime of this object, split big-endian into appRand, e.g.
     * 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; it is sent in the 1040 request and mixed into the
     * key for later frames.
     */
    private final int nAppRand = new Random().nextInt();
    private final byte[] appRand = new byte[]
        {
            (byte)((nAppRand >> 24) & 0xFF),
            (byte) ((nAppRand >> 16) & 0xFF),
            (byte) ((nAppRand >> 8) & 0xFF),
            (byte) ((nAppRand) & 0xFF)
        };

    private ArrayList<BleDevContext> mScannedDevList = new ArrayList<BleDevContext>();
    private Map<String, BleDevContext> mScanDevMap = new HashMap<String, BleDevContext>();
    private Thread scanThread;

    private Handler mHandler;
    /**
     * Deferred teardown used by free on API 24 and later; init removes it, so a re-init within 10
     * s keeps the running scan and the cached devices.
     */
    private Runnable freeBleKeyRunnable = new Runnable() {
        public void run() {
            stopScan();
            clearDevMap();
            mIsInit = false;
        }
    };


    private static final int ACTION_OPENDOOR = 0;
    private static final int ACTION_SETPASSWORD = 1;
    private static final int ACTION_UNLOCKFLOOR = 2;      //解锁层门
    private static final int ACTION_UNLOCKCONTROL = 3;     //解锁控制口

    private static final int PHONE_KEY = 0;
    private static final int TEST_KEY = 8;
    private static final int DYNAMIC_KEY = 1;

    private static final int KeyVendor_Len = 32;
    private static final int Phone_Len = 12;

    public RfBleKey(BleService service) {
      mService = service;
      // The Handler is only needed for the delayed free on API 24 and later; free and init also
      // create it lazily.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          mHandler = new Handler(service.getMainLooper());
      }

      mBleSDK = getBleSDK();

      if (mBleSDK == BLESDK.NOT_SUPPORTED) {
        return;
      }

      if (mBleSDK == BLESDK.ANDROID18) {
        mBle = new LegacyBleManager(mService);

      } else if (mBleSDK == BLESDK.ANDROID21) {
        mBle = new BleGattManager(mService);

      }
    }

    /**
     * The start and stop scan calls each run on a new thread so the caller does not block;
     * scanThread only keeps the latest one.
     */
    private void startScan() {
        scanThread = new Thread(new Runnable() {
            public void run() {
                mBle.startScan();
            }});
        scanThread.start();

    }

    private void stopScan() {
        scanThread = new Thread(new Runnable() {
            public void run() {
                mBle.stopScan();
            }});
        scanThread.start();

    }

    /**
     * Controller unlock: direction UP is sent as param 0 and any other value as 1, using a dynamic
     * key and a phone number. Returns 1 when the phone number is invalid, otherwise connect's
     * code.
     */
    public int ctrlHT(byte[] mac, String telephone, String keyVendor, ScanDirection direction){
        byte[] myphone = getPhone(telephone);
        if(myphone == null){
            //参数错误
            return 1;
        }
        //连接门锁开门
        return connect(mac, DYNAMIC_KEY, 0, myphone, ACTION_UNLOCKCONTROL, keyVendor,
                direction == ScanDirection.UP ? 0 : 1);

    }

    /**
     * Floor-door unlock with a caller-supplied param, which connect limits to 0 to 96.
     */
    public int ctrlTK(byte[] mac, String telephone, String keyVendor, int param){
        byte[] myphone = getPhone(telephone);
        if(myphone == null){
            //参数错误
            return 1;
        }
        //连接门锁开门
        return connect(mac, DYNAMIC_KEY, 0, myphone,
                ACTION_UNLOCKFLOOR, keyVendor, param);

    }


    //连接门锁开门
    public int openDoor(byte[] mac, int outputTime, String keyVendor) {
        return connect(mac, DYNAMIC_KEY, outputTime, null,
                ACTION_OPENDOOR, keyVendor, 0);
    }

    /**
     * Same as the dynamic-key open above but also sends the phone number; it goes through the
     * second connect overload, which differs only in argument order.
     */
    public int openDoor(byte[] mac, String telephone, int outputTime, String keyVendor) {
        byte[] myphone = getPhone(telephone);
        if(myphone == null){
            //参数错误
            return 1;
        }
        //连接门锁开门
        return connect(mac, DYNAMIC_KEY, outputTime, myphone,
                ACTION_OPENDOOR, 0, keyVendor);
    }
    public int openDoor(byte[] mac, String keyVendor) {


        //连接门锁开门
        return connect(mac, TEST_KEY, 0, null,
                ACTION_OPENDOOR, keyVendor, 0);
    }

    /**
     * Phone-key open: the number must be all digits and either 12 characters or 11 characters
     * padded with a leading zero, e.g. "12345678901" becomes bytes 01 23 45 67 89 01. A null
     * telephone makes the BigInteger constructor throw, which is caught here and returns 1.
     */
    public int openDoor(byte[] mac, String telephone, String keyVendor) {
        try{
            new BigInteger(telephone);// 检查一下电话是不是数字串
        } catch(Exception e){
            e.printStackTrace();
            return 1;
        }
        byte[] myphone;
        StringBuffer sphone = new StringBuffer();
        String temp;
        if (telephone.length() != Phone_Len) {
            if(telephone.length() != 11){
                return 1;
            }
            sphone.append("0");
        }
        sphone.append(telephone);
        temp = sphone.toString();
        myphone = stringToBytes(temp, Phone_Len);
        // 参数错误
        if(myphone == null){
            return 1;
        }
        //连接门锁开门
        return connect(mac, PHONE_KEY, 0, myphone,
                ACTION_OPENDOOR,  keyVendor, 0);
    }

    //连接门锁设置新的认证密码
    public int setDevPassword(byte[] mac, String password) {
        // 认证密码（注意，32位字串 -> byte[]，用到stringToBytes方法）
        byte[] myDevPassword = stringToBytes(password, KeyVendor_Len);
        // The password must be exactly 32 hex characters, giving 16 bytes that SendMsg step 1071
        // encrypts; no key vendor is needed because connect skips that check for
        // ACTION_SETPASSWORD.
        if(myDevPassword == null){
            //参数错误
            return 1;
        }

        mDevPassword = myDevPassword;
        //第二个参数表示密钥的类型：0，PHONE_KEY手机号,1，DYNAMIC_KEY动态密码, 8,TEST_KEY测试密码
        //第五个参数表示操作
        // ACTION_OPENDOOR 开门0
        // ACTION_SETPASSWORD 设置认证密码1
        // ACTION_UNLOCKFLOOR 开层门2
        //第三个参数表示开门时间
        //第四个参数表示手机号
        //第六个参数动态密码
        //第七个参数控制参数
        return connect(mac, DYNAMIC_KEY, 0, null,
                ACTION_SETPASSWORD, null, 0);
    }

    private void clearDevMap() {
        synchronized (mScanDevMap) {
            mScanDevMap.clear();
        }
    }

    /**
     * Does nothing unless init succeeded. On API 24 and later teardown is delayed 10 s through the
     * Handler; earlier versions stop scanning and clear the cache at once.
     */
    public void free() {
        if (mIsInit == false) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mHandler == null) mHandler = new Handler(mService.getMainLooper());
            mHandler.postDelayed(freeBleKeyRunnable, 10000);
        } else {
            stopScan();
            clearDevMap();
            mIsInit = false;
        }
    }

    /**
     * Rebuilds and returns the same shared list on each call, so earlier results change under the
     * caller. An entry is kept only if it was seen within the last 10 s and its 9-byte id is in
     * the whitelist, where a null whitelist accepts all.
     */
    public ArrayList<BleDevContext> getDiscoveredDevices() {
        synchronized (mScanDevMap) {
            ArrayList<BleDevContext> devLst = mScannedDevList;
            long now = System.currentTimeMillis();
            devLst.clear();
            for (Map.Entry<String, BleDevContext> entry : mScanDevMap.entrySet()) {
                BleDevContext dev = entry.getValue();
                if (now - dev.time > 10000) continue;
                if (!containBytesFromBytesLst(dev.mac, mWhitelist)) continue;
                devLst.add(dev);
            }
        }
        return mScannedDevList;
    }

    public OnCompletedListener getOnCompletedListener() {
        return mOnCompletedListener;
    }

    public OnBleDevListChangeListener getOnBleDevListChangeListener() {
        return mOnBleDevListChangeListener;
    }

    public OnPasswordWriteListener getOnPasswordWriteListener() {
        return mOnPasswordWriteListener;
    }

    /**
     * Returns false only when no BLE manager exists. The list is copied, but the byte arrays
     * inside are shared with the caller. A repeat call replaces the whitelist and cancels a
     * pending free but does not start a second scan.
     */
    public boolean init(ArrayList<byte[]> whitelist) {
        synchronized (this) {
            if (mBle == null) {
                return false;
            }
            if (whitelist == null) mWhitelist = null;
            else mWhitelist = new ArrayList<byte[]>(whitelist);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mHandler == null) mHandler = new Handler(mService.getMainLooper());
                mHandler.removeCallbacks(freeBleKeyRunnable);
            }
            if (mIsInit) {
                return true;
            }
            mIsInit = true;
            startScan();
            return true;
        }
    }

    /**
     * Turns the adapter off only when getIsChangeAdapterToEnable returns true.
     */
    public void resetBluetoothState() {
        if (mBle != null) {
            if (mBle.getIsChangeAdapterToEnable()) mBle.disable();
        }
    }

    public void setOnBleDevListChangeListener(OnBleDevListChangeListener listener) {
        mOnBleDevListChangeListener = listener;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        mOnCompletedListener = listener;
    }

    public void setOnPasswordWriteListener(OnPasswordWriteListener listener) {
        mOnPasswordWriteListener = listener;
    }

    /**
     * A null list means no filtering, so every id matches.
     */
    private boolean containBytesFromBytesLst(byte[] bytes, ArrayList<byte[]> box) {
        if (box == null) {
            return true;
        }

        for (byte[] i : box) {
            if (Arrays.equals(i, bytes)) {
                return true;
            }
        }
        return false;
    }

    private boolean containBytesFromDevLst(byte[] bytes, ArrayList<BleDevContext> box) {
        if (box == null) {
            return false;
        }

        for (BleDevContext i : box) {
            if (Arrays.equals(i.mac, bytes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts one operation and returns 0, or a failure code: 1 for not initialised or bad input, 2
     * while a previous operation is running, 3 when the id has not been seen in the scan cache.
     * Every failure path restarts scanning.
     */
    private int connect(byte[] mac, int type, int openTime, byte[] phone, int action, String keyVendor, int param) {
        // At most once every 6 s the scan is stopped for the connection; scanflag records this so
        // the completion callback restarts it. lastscantime starts at 0, so the first call always
        // stops the scan.
        scanflag=0;
        nowscantime=System.currentTimeMillis();
        if(nowscantime-lastscantime>6000){
            scanflag=1;
            stopScan();
            lastscantime=nowscantime;
        }

        // mIsOver is false from a successful start until a completion call, which keeps operations
        // one at a time.
        if (!mIsOver) {
            startScan();
            return 2;
        }

        if (!mIsInit) {
            startScan();
            return 1;
        }

        if (type != DYNAMIC_KEY &&
                type != PHONE_KEY &&
                type != TEST_KEY) {
            startScan();
            return 1;
        }
        if (action != ACTION_OPENDOOR &&
                action != ACTION_SETPASSWORD && action != ACTION_UNLOCKCONTROL && action != ACTION_UNLOCKFLOOR) {
            startScan();
            return 1;
        }
        if (param < 0 || param > 96) {
            startScan();
            return 1;
        }
        int connectTime = 3000;
        String address = getAddressFromMac(mac);

        // getAddressFromMac returns an empty string when the id is not in the scan cache.
        if (address.equals("")) {
            startScan();
            return 3;
        }
        // Opening actions need a 64-character hex key vendor, giving 32 bytes, and get 8 s;
        // setting the password keeps the 3 s budget.
        if (action != ACTION_SETPASSWORD) {
            byte[] temp = stringToBytes(keyVendor, KeyVendor_Len);
            if (temp == null) {
                startScan();
                return 1;
            } else mkeyVendor = temp;
            connectTime = 8000;
        }
        mAction = action;
        mOutputTime = openTime;
        mOpenPhone = phone;
        mParam = param;
        mOpenType = type;

        // Resets per-operation state before connecting; mConnectCount goes from 0 to 1 for this
        // first attempt, so bleGattDisConnected allows five more reconnects under mMaxCount 6.
        mIsOver = false;
        mHasReceiveHead = false;
        mConnectCount = 0;
        mMaxCount = 6;
        mIndicateCount = 0;
        mGattService = null;
        mIndicateChar = null;
        mWriteChar = null;
        mAddress = address;
        mBle.requestConnect(address,true);
        this.mac = mac;
        mConnectCount++;

        // Overall deadline: if nothing finished the operation first, it ends with status 3; if it
        // already finished, callOnCompleted returns at once because mIsOver is true.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                callOnCompleted(3, no_electric_flag);
            }
        }, connectTime);
        return 0;
    }

    /**
     * Performs the same checks and steps as the overload above with param and keyVendor swapped;
     * changes to one need to be mirrored in the other.
     */
    private int connect(byte[] mac, int type, int openTime, byte[] phone, int action, int param, String keyVendor) {
        scanflag=0;
        nowscantime=System.currentTimeMillis();
        if(nowscantime-lastscantime>6000){
            scanflag=1;
            stopScan();
            lastscantime=nowscantime;
        }

        if (!mIsOver) {
            startScan();
            return 2;
        }

        if (!mIsInit) {
            startScan();
            return 1;
        }

        if (type != DYNAMIC_KEY &&
                type != PHONE_KEY &&
                type != TEST_KEY) {
            startScan();
            return 1;
        }
        if (action != ACTION_OPENDOOR &&
                action != ACTION_SETPASSWORD && action != ACTION_UNLOCKCONTROL && action != ACTION_UNLOCKFLOOR) {
            startScan();
            return 1;
        }
        if (param < 0 || param > 96) {
            startScan();
            return 1;
        }
        int connectTime = 3000;
        String address = getAddressFromMac(mac);

        if (address.equals("")) {
            startScan();
            return 3;
        }
        if (action != ACTION_SETPASSWORD) {
            byte[] temp = stringToBytes(keyVendor, KeyVendor_Len);
            if (temp == null) {
                startScan();
                return 1;
            } else mkeyVendor = temp;
            connectTime = 8000;
        }
        mAction = action;
        mOutputTime = openTime;
        mParam = param;
        mOpenPhone = phone;
        mOpenType = type;

        mIsOver = false;
        mHasReceiveHead = false;
        mConnectCount = 0;
        mMaxCount = 6;
        mIndicateCount = 0;
        mGattService = null;
        mIndicateChar = null;
        mWriteChar = null;
        mAddress = address;
        mBle.requestConnect(address,true);
        this.mac = mac;
        mConnectCount++;

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                callOnCompleted(3, no_electric_flag);
            }
        }, connectTime);
        return 0;
    }

    /**
     * Ends an operation once: the mIsOver check drops later calls from the timer, the timeout
     * thread or reconnect logic. Setting mMaxCount to 0 blocks further queue dispatch and
     * reconnects before the link is dropped. Status 0 is success, 1 a denial, 2 adapter off, 3
     * timeout or lost link, 4 other errors, and codes above 16 come straight from the device.
     */
    private void callOnCompleted(int status, Integer battery) {
        clearTimeoutThread();
        synchronized (mRequestQueue) {
            if (mIsOver) return;
            mRequestQueue.clear();
            mCurrentRequest = null;
            mMaxCount = 0;
            if (mBle != null && mBle.adapterEnabled())
                mBle.disconnect(mAddress);
            if (mTimer != null)
                mTimer.cancel();
            mIsOver = true;

            // For a password write that ended here, the listener always gets 1, the same value
            // callOnPasswordEdited uses for a failed reply. Scanning is only restarted when a
            // listener is registered, because the null branches return first.
            if(mAction == ACTION_OPENDOOR || mAction == ACTION_UNLOCKCONTROL || mAction == ACTION_UNLOCKFLOOR) {
                if (mOnCompletedListener == null) {
                    return;
                } else {
                    mOnCompletedListener.OnCompleted(mac, status, battery);
                    if(scanflag==1){
                        startScan();
                    }

                }
            } else if (mAction == ACTION_SETPASSWORD) {
                if (mOnPasswordWriteListener == null) {
                    return;
                } else {
                    mOnPasswordWriteListener.OnPasswordWrite(mac, 1);
                    if(scanflag==1){
                        startScan();
                    }
                }
            }
        }
    }

    /**
     * Success path for a password write, called with the device's status byte mapped to 0 or 1; it
     * does the same teardown as callOnCompleted but without the mIsOver guard.
     */
    private void callOnPasswordEdited(int status) {
        clearTimeoutThread();
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
            mCurrentRequest = null;
            mMaxCount = 0;
        }
        if (mBle != null && mBle.adapterEnabled())
            mBle.disconnect(mAddress);
        if (mTimer != null)
            mTimer.cancel();
        mIsOver = true;
        if (mOnPasswordWriteListener != null) {
            mOnPasswordWriteListener.OnPasswordWrite(mac, status);
        }
    }

    /**
     * Accepts 12 digits, or 11 with a zero prepended, and packs each digit pair into one byte; any
     * other length or a non-hex character gives null, and a null string throws
     * NullPointerException.
     */
    private byte[] getPhone(String telephone){

        byte[] myphone;
        StringBuffer sphone = new StringBuffer();
        String temp;
        if (telephone.length() != Phone_Len) {
            if(telephone.length() != 11) return null;
            sphone.append("0");
        }
        sphone.append(telephone);
        temp = sphone.toString();
        myphone = stringToBytes(temp, Phone_Len);
        if(myphone == null) return null;

        return myphone;
    }

    /**
     * Marks discovery done, then takes the first service with either target UUID. Indication is
     * requested only when both characteristics exist; otherwise nothing more is sent and the
     * connect timer ends the operation with status 3.
     */
    protected void bleServiceDiscovered(String address) {
        requestProcessed(address, RequestType.DISCOVER_SERVICE, true);

        for (BleGattService service : mBle.getServices(address)) {
            if (service.getUuid().equals(CONNECT_SHORT1) || service.getUuid().equals(CONNECT_SHORT2)) {
                mGattService = service;
                break;
            }
        }
        if (mGattService != null) {
            mIndicateChar = mGattService.findCharacteristic(INDICATE_CHAR);
            mWriteChar = mGattService.findCharacteristic(WRITE_CHAR);
        }
        if (mIndicateChar != null && mWriteChar != null) {
            mBle.requestIndication(mAddress, mIndicateChar);
        }
    }

    protected void bleCharacteristicIndication(String address, String uuid, int status) {
        requestProcessed(address, RequestType.CHARACTERISTIC_INDICATION, true);
        // The first command depends on the action: 1070 starts a password write, 1040 asks the
        // device for its random value for every opening action.
        mCurCmd = mAction == ACTION_SETPASSWORD ? 1070 : 1040;
        SendMsg(mCurCmd);
    }

    private int mIndicateCount;

    /**
     * Re-enables indication up to three times, while the counter goes 0, 1, 2. After that
     * mMaxCount becomes 0 and the disconnect ends the operation through bleGattDisConnected with
     * status 3.
     */
    protected void bleCharacteristicStopNotification(String address, String uuid, int status) {
        requestProcessed(address, RequestType.CHARACTERISTIC_STOP_NOTIFICATION, true);
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        if (mIndicateCount++ < 3) {
            mBle.requestIndication(mAddress, mIndicateChar);
        } else {
            mMaxCount = 0;
            mBle.disconnect(mAddress);
        }
    }

    protected void bleCharacteristicWrite(String address, String uuid, int status) {
        requestProcessed(address, RequestType.WRITE_CHARACTERISTIC, true);
        // Commands 1050, 1070, 1080 and 1090 carry a frame longer than one write, so after the
        // first part is written the next step, cmd + 1, sends the rest; the 50 ms pause lets the
        // first write settle first.
        if (mCurCmd == 1050 || mCurCmd == 1070 || mCurCmd == 1080 || mCurCmd == 1090) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
            mCurCmd++;
            SendMsg(mCurCmd);
        }
    }

    protected void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        byte[] deviceMac = new byte[MAC_LENGTH];
        // Signals at or below -97 dBm are ignored.
        if (rssi > -97) {
            if (parseRfDeviceScanRecord(scanRecord, deviceMac)) {
                synchronized(mScanDevMap){
                    BleDevContext dev = new BleDevContext(device.getName(),
                            device.getAddress(),
                            rssi, deviceMac, System.currentTimeMillis());
                    String mac = ByteUtils.byte2HexString(deviceMac);

                    // The cache is keyed by the hex text of the 9-byte id and the entry is always
                    // replaced so its timestamp refreshes; listeners are told whether the id is
                    // new or updated and are called while the cache lock is held.
                    if (mScanDevMap.get(mac) == null) {
                        mScanDevMap.put(mac, dev);
                        if (mOnBleDevListChangeListener != null) {
                            mOnBleDevListChangeListener.onNewBleDev(dev);
                        }
                    } else {
                        mScanDevMap.put(mac, dev);
                        if (mOnBleDevListChangeListener != null) {
                            mOnBleDevListChangeListener.onUpdateBleDev(dev);
                        }
                    }
                }
            }
        }
    }

    protected void bleGattConnected(BluetoothDevice device) {
        requestProcessed(device.getAddress(), RequestType.CONNECT_GATT, true);
        mMaxCount = 6;
        // A connection that arrives after the operation ended, for example after the timer fired,
        // is dropped at once.
        if (mIsOver && mBle != null) {
            mBle.disconnect(device.getAddress());
        }
    }

    /**
     * The request queue is emptied first; if the operation is still running it waits 1 s and
     * reconnects, until mConnectCount reaches mMaxCount, then ends with status 3.
     */
    protected void bleGattDisConnected(String address) {
        clearProcessed(address);
        if (!mIsOver) {
            // reconnect after a short delay until the retry limit is reached
            new Thread(new Runnable() {
                public void run() {
                    if (mConnectCount < mMaxCount) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                        mBle.requestConnect(mAddress);
                        mConnectCount++;
                    } else {
                        callOnCompleted(3, no_electric_flag);
                    }
                }
            }).start();
        }
    }

    /**
     * Walks the advertising data as length, type, data records. The result is true only when a
     * 16-bit UUID list contains FDE6 or FDEB in little-endian order, matching CONNECT_SHORT1/2.
     * The id is copied from manufacturer data if present.
     */
    private boolean parseRfDeviceScanRecord(byte[] scanRecord, byte[] mac) {
      boolean isRfDevice = false;

      if ((scanRecord == null) || (scanRecord.length == 0)) return false;

      int i = 0;

      while (i < scanRecord.length) {
        int length = scanRecord[i];

        // A zero length marks the end of the data, and a length byte above 127 reads as negative
        // in Java, so both stop the walk.
        if (length <= 0 || i + 1 >= scanRecord.length)
          break;
        int type = scanRecord[(i + 1)];

        switch (type) {
          // Type 0xFF, manufacturer-specific data: the 9-byte id starts after the length, type and
          // two-byte company id, so at i + 4.
          case -1:
            if (length >= 11 && i + 4 + MAC_LENGTH <= scanRecord.length) {
              System.arraycopy(scanRecord, i + 4, mac, 0, MAC_LENGTH);
            }
            break;
          // Type 0x03, a complete list of 16-bit UUIDs; each pair is stored low byte first, so E6
          // FD and EB FD are the two target UUIDs.
          case 3:
            if (length >= 3) {
              boolean find = false;
              for (int n = 2; n < length && n + i + 1 < scanRecord.length; n += 2) {
                if (((scanRecord[(n + i)] == -26) || (scanRecord[(n + i
                )] == -21))
                    && (scanRecord[(n + i + 1)] == -3)) {
                  find = true;
                  break;
                }
              }
              if (find == true) {
                isRfDevice = true;
              }
            }
            break;
        }

        i += length + 1;
      }

      if (isRfDevice) {
        return true;
      }
      return false;
    }

    /**
     * Needs exactly length hex characters and returns length / 2 bytes; values above 127 are
     * shifted into Java's signed range, e.g. "FF" becomes 255 - 256 = -1. A bad hex digit gives
     * null, a null string throws.
     */
    private byte[] stringToBytes(String sDevPassword, int length) {
      if (sDevPassword.length() != length) {
        return null;
      }

      byte[] temp = new byte[sDevPassword.length() / 2];
      try {
        for (int i = 0; i < temp.length; i++) {
          String s = sDevPassword.substring(i * 2, i * 2 + 2);
          if (Integer.valueOf(s, 16).intValue() > 127) {
            temp[i] = (byte) (Integer.valueOf(s, 16).intValue() - 255 - 1);
          } else {
            temp[i] = Byte.valueOf(s, 16).byteValue();
          }
        }
      } catch (NumberFormatException e) {
        return null;
      }
      return temp;
    }

    /**
     * Returns the system Bluetooth address for a 9-byte id from the scan cache, or an empty string
     * when it was never seen or was cleared by free.
     */
    private String getAddressFromMac(byte[] mac) {
        String address = "";
        synchronized (mScanDevMap) {
            Iterator iter = mScanDevMap.entrySet().iterator();
            String ble_mac = ByteUtils.byte2HexString(mac);
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if (entry.getKey().equals(ble_mac)) {
                    BleDevContext context = (BleDevContext) entry.getValue();
                    address = context.address;
                    break;
                }
            }
        }
        return address;
    }

    /**
     * Rebuilds device frames from indication chunks. A frame starts with bytes 0xFE 0x01, byte 2
     * is its total length and byte 3 its type. For example, a 20-byte first chunk declaring 24
     * waits, and the next 4-byte chunk completes it.
     */
    protected void bleCharacteristicChanged(String address, String uuid, byte[] value) {
        if (!mHasReceiveHead) {
            // Chunks that do not start a valid frame are dropped while no frame is in progress.
            if (value.length < 5 || value.length > mReceiveDatas.length
                    || value[0] != -2 || value[1] != 1) {
                return;
            }
            mHasReceiveHead = true;
            mReceivePos = 0;
            Arrays.fill(mReceiveDatas, (byte) 0);
            System.arraycopy(value, 0, mReceiveDatas, 0, value.length);
            mReceivePos = value.length;
            // The head chunk alone is short of the declared length, so wait for the next chunk.
            if (value.length < value[2]) {
                return;
            }
        } else {
            // mReceivePos is not advanced here, so the frame must be complete after the head chunk
            // plus exactly this one chunk; on any mismatch the partial frame is discarded and the
            // next head starts over.
            if (mReceivePos < 0 || value.length > mReceiveDatas.length - mReceivePos) {
                mHasReceiveHead = false;
                return;
            }
            System.arraycopy(value, 0, mReceiveDatas, mReceivePos, value.length);
            if (mReceiveDatas[2] != mReceivePos + value.length) {
                mHasReceiveHead = false;
                return;
            }
        }

        // Dispatches on the frame type. Each recognised reply advances nSeq before the next
        // command, and an unknown type is ignored after the buffer is released.
        switch (mReceiveDatas[3])
        {
            case -50://Z1,
                System.arraycopy(mReceiveDatas, 6, mac, 0, MAC_LENGTH);
                nSeq++;
                mCurCmd = 1050;
                SendMsg(mCurCmd);
                break;

            case -51://设备报错
            case -48://设备已打开
            case -47://已成功发命令激活。
                nSeq++;
                if (mReceiveDatas[5] == 0) {
                    // A 7-byte result frame carries the battery level in byte 6; other lengths
                    // report no battery value.
                    Integer battery = mReceiveDatas[2] == 7 ? Integer.valueOf(mReceiveDatas[6]) : no_electric_flag;
                    callOnCompleted(0, battery);
                }
                else if (mReceiveDatas[5] == 1 || mReceiveDatas[5] == 16)
                    callOnCompleted(1, no_electric_flag);
                else if (mReceiveDatas[5] > 16) {
                    callOnCompleted(mReceiveDatas[5], no_electric_flag);
                }else
                    callOnCompleted(4, no_electric_flag);//错误
                break;

            // The reply to 1040: bytes 6 to 9 are the device random value that the next frames
            // use. The action then picks 1050 for a door, 1080 for a floor door or 1090 for the
            // control port. For a password write the current command is sent again.
            case -52:
                System.arraycopy(mReceiveDatas, 6, randDev, 0, 4);
                nSeq++;
                if(mAction == ACTION_OPENDOOR) {
                    mCurCmd = 1050;
                    SendMsg(mCurCmd);
                } else if(mAction == ACTION_UNLOCKFLOOR){
                    mCurCmd = 1080;
                    SendMsg(mCurCmd);
                } else if(mAction == ACTION_UNLOCKCONTROL){
                    mCurCmd = 1090;
                    SendMsg(mCurCmd);
                } else {
                    SendMsg(mCurCmd);
                }
                break;

            // Result of a password write: byte 5 equal to 0 reports success (0), any other value
            // failure (1).
            case -49:
                nSeq++;
                if (mReceiveDatas[5] == 0)
                    callOnPasswordEdited(0);
                else
                    callOnPasswordEdited(1);
                break;
        }
        // Always releases the buffer so the next chunk must start a new frame.
        mHasReceiveHead = false;
    }

    //发送命令
    private void SendMsg(int cmd) {
        // Builds the frame for step cmd, hands it to the write characteristic and queues the
        // write; steps not listed return before any write is queued. Each frame starts with 0xFE
        // 0x01, total length, type and nSeq.
        byte[] outtime = new byte[4];
        switch (cmd){
            case 1040:
                // Nine bytes: header, sequence and the four appRand bytes.
                byte[] sendMsg = new byte[]{-2,0x01,0x09,0x68,nSeq,appRand[0],appRand[1],appRand[2],appRand[3]};

                mWriteChar.writeValue(sendMsg);//获取通信动态密码

                break;
            case 1050://发Z3
                byte openType= (byte) mOpenType;
                CipherHelper cipherHelper = new CipherHelper();
                FrameEncoder frameEncoder = new FrameEncoder();

                // 混淆密钥
                byte[] confusedKey = frameEncoder.scramble(mkeyVendor, mac);

                // The cipher key mixes the key vendor, scrambled with the 9-byte id, with appRand;
                // the plain frame uses the phone number for PHONE_KEY and otherwise randDev, the
                // id, the key type and appRand.
                byte[] key = frameEncoder.mixBytes(confusedKey, appRand);

                byte[] frame = openType == PHONE_KEY ?
                        frameEncoder.buildPhoneFrame(mOpenPhone, randDev) :
                        frameEncoder.buildFrame(randDev, mac, openType, appRand);
                ciphertext = cipherHelper.encrypt(frame, key);
                // outtime holds mOutputTime low byte first, and the frame sends bytes 1 then 0,
                // i.e. the low 16 bits high byte first: 300 (0x012C) is sent as 01 2C.
                for ( int i = 0; i < 4; i++) {
                    outtime[i] = (byte) ( ( mOutputTime >> i*8 ) &0xFF );
                }
                // First 20 bytes of the 24-byte frame declared in byte 2, which keeps each write
                // within the 20-byte payload of a default-MTU BLE write; bleCharacteristicWrite
                // then sends ciphertext bytes 12 to 15 through step 1051.
                byte[] sendMsg105 = new byte[]{-2,0x01,0x18,0x69,nSeq,openType,
                        outtime[1],outtime[0],ciphertext[0],ciphertext[1],ciphertext[2],
                        ciphertext[3],ciphertext[4],ciphertext[5],ciphertext[6],ciphertext[7],
                        ciphertext[8],ciphertext[9],ciphertext[10],ciphertext[11],
                };

                mWriteChar.writeValue(sendMsg105);
                break;
            case 1051://发Z6
                byte[] promsg = new byte[]{ciphertext[12],ciphertext[13],ciphertext[14],ciphertext[15]};
                mWriteChar.writeValue(promsg);
                break;
            case 1060://发Z5
                byte[] Z5SMS = new byte[]{-2,0x01,0x05,0x6a,nSeq};
                mWriteChar.writeValue(Z5SMS);
                break;
            case 1070://发Z7
                // The header declares 27 bytes: these 11, plus the 16 encrypted password bytes
                // sent by step 1071 after this write completes.
                byte[] Z7SMS = new byte[]{-2,0x01,27,107,nSeq,82,70,77,45,75,89};
                mWriteChar.writeValue(Z7SMS);
                break;
            case 1071:
                CipherHelper passwordCipherHelper = new CipherHelper();
                // device password key placeholder
                byte[] devPassword=passwordCipherHelper.encrypt(mDevPassword,
                        new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
                mWriteChar.writeValue(devPassword);
                break;
            case 1080:
                // 生成开门密钥
                FrameEncoder frameEncoder2 = new FrameEncoder();

                // 混淆密钥
                byte[] confusedKey2 = frameEncoder2.scramble(mkeyVendor, mac);
                byte[] key2 = frameEncoder2.mixBytes(confusedKey2, appRand);
                byte[] frame2 = frameEncoder2.buildParamFrame(mOpenPhone, randDev, (byte) mParam);

                CipherHelper cipherHelper2 = new CipherHelper();
                ciphertext = cipherHelper2.encrypt(frame2, key2);
                // Same cipher key as 1050, but the frame is built from the phone number, randDev
                // and mParam; 20 bytes go here, and the final ciphertext byte goes in step 1081 to
                // reach the declared 21.
                byte[] sendMsg108 = new byte[]{-2,0x01,0x15,0x6c,nSeq,
                        ciphertext[0],ciphertext[1],ciphertext[2],ciphertext[3],
                        ciphertext[4],ciphertext[5],ciphertext[6],ciphertext[7],
                        ciphertext[8],ciphertext[9],ciphertext[10],ciphertext[11],
                        ciphertext[12],ciphertext[13],ciphertext[14]};
                //放弃检查结果返回
                mWriteChar.writeValue(sendMsg108);
                break;
            case 1081://发ZC
                byte[] promsg1 = new byte[]{ciphertext[15]};

                mWriteChar.writeValue(promsg1);
                break;
            // Same as 1080 except for the type byte, with the last byte sent by step 1091.
            case 1090:
                // 生成开门密钥
                FrameEncoder frameEncoder3 = new FrameEncoder();

                // 混淆密钥
                byte[] confusedKey3 = frameEncoder3.scramble(mkeyVendor, mac);
                byte[] key3 = frameEncoder3.mixBytes(confusedKey3, appRand);
                byte[] frame3 = frameEncoder3.buildParamFrame(mOpenPhone, randDev, (byte) mParam);

                CipherHelper cipherHelper3 = new CipherHelper();
                ciphertext = cipherHelper3.encrypt(frame3, key3);

                byte [] control = new byte[]{-2,0x01,0x15,0x6d,nSeq,
                        ciphertext[0],ciphertext[1],ciphertext[2],ciphertext[3],
                        ciphertext[4],ciphertext[5],ciphertext[6],ciphertext[7],
                        ciphertext[8],ciphertext[9],ciphertext[10],ciphertext[11],
                        ciphertext[12],ciphertext[13],ciphertext[14]};
                //放弃检查结果返回
                mWriteChar.writeValue(control);
                break;
            case 1091:
                byte[] controlS = new byte[]{ciphertext[15]};
                mWriteChar.writeValue(controlS);
                break;
            default:
                return;
        }
        // writeValue only sets the characteristic value; this request puts the actual write in the
        // service queue, and its completion comes back through bleCharacteristicWrite.
        mBle.requestWriteCharacteristic(mAddress, mWriteChar, "");
    }
  }

    public interface OnBleDevListChangeListener {
        void onNewBleDev(BleDevContext dev);

        void onUpdateBleDev(BleDevContext dev);
    }

    /**
     * Adds a request and tries to dispatch it at once; it runs only when no other request is
     * pending.
     */
    protected void addBleRequest(BleRequest r) {
        synchronized(mRequestQueue){
            mRequestQueue.add(r);
            processNextRequest();
        }
    }

    /**
     * Runs at most one GATT request at a time. It does nothing while one is pending, when the
     * queue is empty, or when mMaxCount is 0 because the operation has ended. It starts a timeout
     * thread for each request it dispatches.
     */
    private void processNextRequest() {
        if (mCurrentRequest != null) return;
        synchronized(mRequestQueue){
            if (mRequestQueue.isEmpty()) return;
            if (mRfBleKey == null) return;
            if (mRfBleKey.mMaxCount == 0) return;
            mCurrentRequest = mRequestQueue.remove();
            startTimeoutThread();

            boolean status = true;
            try {
                switch (mCurrentRequest.type) {
                    case CONNECT_GATT:
                        status = ((IBleRequestHandler) mBle).connect(mCurrentRequest.address);
                        break;
                    case CHARACTERISTIC_NOTIFICATION:
                    case CHARACTERISTIC_INDICATION:
                    case CHARACTERISTIC_STOP_NOTIFICATION:
                        status = ((IBleRequestHandler) mBle).characteristicNotification(mCurrentRequest.address, mRfBleKey.mIndicateChar);
                        break;
                    case DISCOVER_SERVICE:
                        status = mBle.discoverServices(mCurrentRequest.address);
                        break;
                    case WRITE_CHARACTERISTIC:
                        status = ((IBleRequestHandler) mBle).writeCharacteristic(mCurrentRequest.address, mCurrentRequest.characteristic);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
            // A rejected or throwing dispatch counts as failed: after 100 ms the timeout is
            // stopped and a separate thread releases the slot and moves to the next request.
            if (!status) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clearTimeoutThread();
                new Thread(new Runnable() {
                    public void run() {
                        synchronized (mRequestQueue) {
                            mCurrentRequest = null;
                            processNextRequest();
                        }
                    }}, "th-ble").start();
            }
        }
    }

    private void startTimeoutThread() {
        mCheckTimeout = true;
        mRequestTimeout = new Thread(mTimeoutRunnable);
        mRequestTimeout.start();
    }

    /**
     * Called from the GATT callbacks; a completion whose type differs from the pending request is
     * ignored. On a match it stops the timeout and dispatches the next request on a new thread, so
     * the callback returns without waiting for the queue lock.
     */
    protected void requestProcessed(String address, RequestType type,
                                  boolean success) {
        try {
          if (mCurrentRequest != null && mCurrentRequest.type == type) {
              clearTimeoutThread();
              new Thread(new Runnable() {
                  public void run() {
                      synchronized (mRequestQueue) {
                          mCurrentRequest = null;
                          processNextRequest();
                      }
                  }}, "th-ble").start();
          }
        } catch (Exception e) {}
    }

    protected void bleNotSupported() {
    }

    protected void bleNoBtAdapter() {
    }

    protected void bleCharacteristicChanged(String address, String uuid, byte[] value) {
        mRfBleKey.bleCharacteristicChanged(address, uuid, value);
    }

    protected void bleCharacteristicRead(String address, String uuid, int status, byte[] value) {
    }

    protected void bleCharacteristicWrite(String address, String uuid, int status) {
        mRfBleKey.bleCharacteristicWrite(address, uuid, status);
    }

    protected void bleCharacteristicStopNotification(String address, String uuid, int status) {
        mRfBleKey.bleCharacteristicStopNotification(address, uuid, status);
    }

    protected void bleCharacteristicNotification(String address, String uuid, boolean enabled, int status) {
    }

    protected void bleCharacteristicIndication(String address, String uuid, int status) {
        mRfBleKey.bleCharacteristicIndication(address, uuid, status);
    }

    protected void bleServiceDiscovered(String address) {
        mRfBleKey.bleServiceDiscovered(address);
    }

    protected void bleGattConnected(BluetoothDevice device) {
        mRfBleKey.bleGattConnected(device);
    }

    protected void bleGattDisConnected(String address) {
        mRfBleKey.bleGattDisConnected(address);
    }

    protected void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        mRfBleKey.bleDeviceFound(device, rssi, scanRecord, source);
    }

    /**
     * Called when the link drops: any pending requests are useless, so the timeout is stopped and
     * the queue and current request are cleared on a separate thread.
     */
    protected void clearProcessed(String address) {
        clearTimeoutThread();
        new Thread(new Runnable() {
            public void run() {
                synchronized (mRequestQueue) {
                    mRequestQueue.clear();
                    mCurrentRequest = null;
                    processNextRequest();
                }
            }}, "th-ble").start();
    }

    protected BleRequest getCurrentRequest() {
        return mCurrentRequest;
    }

}
