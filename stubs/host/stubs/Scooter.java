package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import com.telvitor.aima.service.BluetoothService;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the scooter's controller, a device that can't be had here. The app reaches it only
 * through Android's Bluetooth API as Robolectric's Bluetooth shadows serve it. It advertises, offers
 * the serial GATT service, and speaks only the frames the app's own code defines: the 0x43
 * tire/voltage frame, 9-byte 0xC4 status frames after the 0x23 verify frame, and the C3 commands.
 * The rider's side (speed, battery, alarm, faults, a dropped link) is played through its methods.
 */
public class Scooter {
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String name;
  public final String address;
  private final int version;
  /** Every frame the app wrote, in order. */
  public final List<byte[]> received = new CopyOnWriteArrayList<>();
  /** Values the app set and the controller keeps (0x43 frame, reaction frames). */
  public volatile int voltage = 60, tire = 16, calibration = 11, reactionLevel = -1;
  /** What the controller reports in its status frames; state 16 locked, 17 unlocked, 18 started, 15 alarm. */
  public volatile int energy = 0x0200, temperature = 0x0100, speed = 0, state = 16;
  /** Out of the phone's reach: connection attempts (counted in attempts) find nobody. */
  public volatile boolean away;
  public volatile int attempts;

  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile BluetoothGatt gatt;
  private volatile BluetoothGattCallback app;
  private volatile BluetoothGattCharacteristic characteristic;
  private Timer statusTimer;

  public Scooter(String name, String address, int version) {
    this.name = name;
    this.address = address;
    this.version = version;
  }

  /** Shows up in every running LE scan, with its version byte in a 0xFF advertising structure. */
  public BluetoothDevice advertise() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    byte[] record = {2, (byte) 0xFF, (byte) version, 0};
    for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
      callback.onLeScan(device, -50, record);
    }
    return device;
  }

  private void accept(BluetoothGatt newGatt) {
    attempts++;
    if (away) {
      return;
    }
    stopStatus();
    BluetoothGattService service =
        new BluetoothGattService(BluetoothService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BluetoothService.UUID_CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
    ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
        BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
    service.addCharacteristic(ch);
    shadowOf(newGatt).addDiscoverableService(service);
    shadowOf(newGatt).allowCharacteristicNotification(ch);
    app = shadowOf(newGatt).getGattCallback();
    shadowOf(newGatt).setGattCallback(new Tap(app));
    characteristic = ch;
    gatt = newGatt;
    main.post(() -> shadowOf(newGatt).notifyConnection(address));
  }

  /** Sends a frame to the app as a notification of the characteristic. */
  public void send(byte... frame) {
    main.post(() -> {
      if (gatt != null) {
        characteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, characteristic, frame.clone());
      }
    });
  }

  /**
   * The 9-byte status frame ReceiveMessage.setDetailData reads: C4, energy, temperature, speed
   * (big-endian), state; the app reads nothing from the last byte.
   */
  public void sendStatus() {
    send((byte) 0xC4, (byte) (energy >> 8), (byte) energy, (byte) (temperature >> 8), (byte) temperature,
        (byte) (speed >> 8), (byte) speed, (byte) state, (byte) 0);
  }

  /** The rider leaves the scooter parked and someone moves it: the alarm state. */
  public void raiseAlarm() {
    state = 15;
    sendStatus();
  }

  /** The link drops (out of range, power off). */
  public void drop() {
    stopStatus();
    BluetoothGatt dropped = gatt;
    gatt = null;
    if (dropped != null) {
      main.post(() -> shadowOf(dropped).notifyDisconnection(address));
    }
  }

  /** Whether a link to the app is up. */
  public boolean linked() {
    return gatt != null;
  }

  /** Last frame the app wrote that starts with the given bytes, or null. */
  public byte[] lastStartingWith(int... head) {
    byte[] found = null;
    for (byte[] frame : received) {
      boolean match = frame.length >= head.length;
      for (int i = 0; match && i < head.length; i++) {
        match = (frame[i] & 0xFF) == head[i];
      }
      if (match) {
        found = frame;
      }
    }
    return found;
  }

  private synchronized void stopStatus() {
    if (statusTimer != null) {
      statusTimer.cancel();
      statusTimer = null;
    }
  }

  /** Status frames every second once verified, so the app's 5 s silence timer keeps the link. */
  private synchronized void startStatus() {
    stopStatus();
    statusTimer = new Timer("scooter-status", true);
    statusTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        sendStatus();
      }
    }, 0, 1000);
  }

  private void onWrite(byte[] frame) {
    received.add(frame);
    int head = frame.length > 0 ? frame[0] & 0xFF : -1;
    if (head == 0x23 && frame.length == 7) {
      startStatus();
    } else if (head == 0x43 && frame.length == 4) {
      voltage = frame[1] & 0xFF;
      tire = frame[2] & 0xFF;
      calibration = frame[3] & 0xFF;
    } else if (head == 0xC3 && frame.length == 3) {
      int kind = frame[1] & 0xFF;
      int value = frame[2] & 0xFF;
      if (kind == 0x00 && value >= 1 && value <= 4 && value != 3) {
        state = value == 1 ? 16 : value == 2 ? 17 : 18;
        sendStatus();
      } else if (kind == 0x01 && value == 0) {
        reactionLevel = 0;
      } else if (kind == 0x02) {
        reactionLevel = value;
      }
    }
  }

  /** Wraps the app's callback to see its writes; everything else goes on to the app unchanged. */
  private class Tap extends BluetoothGattCallback {
    private final BluetoothGattCallback target;

    Tap(BluetoothGattCallback target) {
      this.target = target;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
        // The app let go of the link: nothing more goes out on it.
        stopStatus();
        gatt = null;
      }
      target.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      target.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      target.onDescriptorWrite(g, descriptor, status);
      // Notifications are on: the controller introduces itself with its tire/voltage frame.
      send((byte) 0x43, (byte) voltage, (byte) tire, (byte) calibration);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      onWrite(c.getValue().clone());
      target.onCharacteristicWrite(g, c, status);
    }
  }
}
