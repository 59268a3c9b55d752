package app.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT operation: READ a characteristic, WRITE a characteristic or WRITE_DESCRIPTOR.
 */
public class QueuedTask {
    /**
     * Kind codes for run(); any other value makes run() return false.
     */
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int WRITE_DESCRIPTOR = 3;
    private final int kind;
    private final BluetoothGatt gatt;
    /**
     * Each constructor sets only one of these two fields and leaves the other null. kind must
     * match the constructor used: WRITE_DESCRIPTOR built with a characteristic runs with a null
     * descriptor.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    public QueuedTask(int kind, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.kind = kind;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public QueuedTask(int kind, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        this.kind = kind;
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    /** Starts the operation; false when the stack did not take it (busy or no link). */
    public boolean run() {
        // A null gatt counts as refused, so TaskQueue still spends all its tries on it.
        if (gatt == null) {
            return false;
        }
        switch (kind) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // Sends the value already stored on the characteristic, so it must be set before
                // the task is queued.
                return gatt.writeCharacteristic(characteristic);
            case WRITE_DESCRIPTOR:
                return gatt.writeDescriptor(descriptor);
            default:
                return false;
        }
    }
}
