/*
 * Feeds a list of found Bluetooth devices to a ListView. setDeviceList keeps its own shallow copy
 * of the caller's list, and getView draws each row from it with a ViewHolder cached in the row's
 * tag. Each row shows the device name or a fallback label, the address with a version suffix, and
 * either a spinner or a ready icon, depending on the connecting flag.
 */
package com.telvitor.aima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.aima.R;
import com.telvitor.aima.entity.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceListAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<BluetoothDeviceInfo> mBluetoothDevices;
	
	public BluetoothDeviceListAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setDeviceList(ArrayList<BluetoothDeviceInfo> mBluetoothDevices){
		// A null list is ignored, and the earlier rows stay shown.
		if (mBluetoothDevices != null) {
			// ArrayList.clone copies the list but shares its BluetoothDeviceInfo objects, so later
			// adds or removes on the caller's list do not reach the adapter until setDeviceList
			// runs again.
			this.mBluetoothDevices = (List<BluetoothDeviceInfo>) mBluetoothDevices.clone();
			notifyDataSetChanged();
		}
	}
	
	public void clearDeviceList(){
		if (mBluetoothDevices != null) {
			// Clears only the adapter's copy; the caller's list is untouched.
			mBluetoothDevices.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mBluetoothDevices == null) ? 0 : mBluetoothDevices.size(); 
	}

	@Override
	public Object getItem(int position) {
		// Before any setDeviceList the list is null, but getCount then reports 0 rows.
		return mBluetoothDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mBluetoothDevices != null) {
			ViewHolder viewHolder = null;
			// The layout is inflated only for a new row; recycled rows reuse the holder from their
			// tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bluetooth_devices_list, null);
				viewHolder.mReadyImageView = (ImageView) convertView.findViewById(R.id.readyImageView_item_bluetooth_devices);
				viewHolder.mConnectingBar = (ProgressBar) convertView.findViewById(R.id.connectingProgressBar_item_bluetooth_devices);
				viewHolder.mDeviceName = (TextView) convertView.findViewById(R.id.deviceNameTextView_item_bluetooth_devices);
				viewHolder.mDeviceAdress = (TextView) convertView.findViewById(R.id.deviceAdressTextView_item_bluetooth_devices);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null or empty device name shows the fixed fallback label.
			if (mBluetoothDevices.get(position).getBluetoothDevice().getName() == null || "".equals(mBluetoothDevices.get(position).getBluetoothDevice().getName())) {
				viewHolder.mDeviceName.setText("Bao Biao");
			} else {
				viewHolder.mDeviceName.setText(mBluetoothDevices.get(position).getBluetoothDevice().getName());
			}
			int version = mBluetoothDevices.get(position).getVersion();
			// Example: version 0x25 (37) gives highDigit 2 and decimal 37-12=25, shown as "_V2.5";
			// version 0x12 (18) gives 18-6=12, shown as "_V1.2".
			int highDigit = version/16;
			int decimal = version - highDigit*6;
			double versionNumber = (decimal/10.0);
			viewHolder.mDeviceAdress.setText(mBluetoothDevices.get(position).getBluetoothDevice().getAddress()+"_V"+versionNumber);
			if (mBluetoothDevices.get(position).isConnecting()) {
				viewHolder.mConnectingBar.setVisibility(View.VISIBLE);
				viewHolder.mReadyImageView.setVisibility(View.GONE);
			} else {
				viewHolder.mConnectingBar.setVisibility(View.GONE);
				viewHolder.mReadyImageView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		return null;
	}
	
	public class ViewHolder{
		ImageView mReadyImageView; 
		ProgressBar mConnectingBar; 
		TextView mDeviceName; 
		TextView mDeviceAdress;
	}

}
