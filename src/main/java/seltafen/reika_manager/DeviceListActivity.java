/*
 * Shows a picker of Bluetooth devices and returns the chosen device's address to the caller as a
 * result extra. Bonded devices are listed at once; discovery then starts, and unbonded devices are
 * appended as ACTION_FOUND broadcasts arrive. A tap stops discovery, cuts the address from the row
 * and finishes with RESULT_OK. The receiver is registered in onCreate() and unregistered in
 * onDestroy(), which also stops any scan still running.
 */
package seltafen.reika_manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Elenco dei dispositivi Bluetooth associati e trovati ("nome\nindirizzo"); il tocco restituisce
 * l'indirizzo, gli ultimi 17 caratteri della riga.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving with Back reports RESULT_CANCELED and no address.
        setResult(RESULT_CANCELED);

        ListView devices = new ListView(this);
        setContentView(devices);
        mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        devices.setAdapter(mDevicesArrayAdapter);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                mBtAdapter.cancelDiscovery();
                String info = mDevicesArrayAdapter.getItem(position);
                Intent intent = new Intent();
                // A Bluetooth address is written as six hex pairs with five colons, which is 17
                // characters. Rows are "name\naddress", so the tail of the row is the address.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered before discovery starts, so no found event is missed.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // The placeholder row appears only when there are no bonded devices; the receiver removes
        // it when the first device is found.
        if (mDevicesArrayAdapter.getCount() == 0) {
            mDevicesArrayAdapter.add(getString(R.string.none_found));
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against the adapter being null when this runs.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    // Dispositivi trovati dalla ricerca
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices are already listed, so only unbonded ones are added. remove() does
            // nothing if the placeholder row is absent.
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mDevicesArrayAdapter.remove(getString(R.string.none_found));
                mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };
}
