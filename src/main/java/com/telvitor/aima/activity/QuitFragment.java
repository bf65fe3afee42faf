package com.telvitor.aima.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.aima.R;
import com.telvitor.aima.adapter.BluetoothDeviceListAdapter;
import com.telvitor.aima.app.MyApp;
import com.telvitor.aima.entity.BluetoothDeviceInfo;
import com.telvitor.aima.utils.Parameter;

import java.util.ArrayList;

/**
 * 连接界面：扫描设备，点击连接，显示自动重连
 */
public class QuitFragment extends BaseFrament {
	/** 扫描时长 */
	private static final long SCAN_PERIOD = 10000;
	private TextView mShowTextView;
	private ImageView mSearchImageView;
	private ListView mDevicesListView;
	private ProgressBar mProgressBar;
	private TextView mReConnectTextView;
	private BluetoothDeviceListAdapter mDeviceListAdapter;
	private ArrayList<BluetoothDeviceInfo> mDevices = new ArrayList<BluetoothDeviceInfo>();
	private Handler mUiHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_quit, container, false);
		mShowTextView = (TextView) view.findViewById(R.id.show);
		mSearchImageView = (ImageView) view.findViewById(R.id.searchImageView_quit);
		mDevicesListView = (ListView) view.findViewById(R.id.devicesListView_quit);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mReConnectTextView = (TextView) view.findViewById(R.id.reConnectTextView_quit);
		// 界面重建时（切回本页）自动重连的提示照旧显示
		if (Parameter.isAutoConnected) {
			mReConnectTextView.setVisibility(View.VISIBLE);
		}
		mDeviceListAdapter = new BluetoothDeviceListAdapter(mContext);
		mDevicesListView.setAdapter(mDeviceListAdapter);
		mDevicesListView.setOnItemClickListener(onItemClickListener);
		mSearchImageView.setOnClickListener(this);
		mReConnectTextView.setOnClickListener(this);
		return view;
	}

	/** 每次回到本页（包括请求打开蓝牙之后）重新扫描 */
	@Override
	public void onResume() {
		super.onResume();
		startScan();
	}

	@Override
	public void onDestroyView() {
		stopScan();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchImageView_quit:
			startScan();
			break;
		case R.id.reConnectTextView_quit:
			// 取消自动重连：清空保存的地址，MainActivity的重连定时器随之停止
			Parameter.isAutoConnected = false;
			Parameter.isInitiativeNotConnected = true;
			Parameter.savaToSharedStr(mContext, "address", "");
			mReConnectTextView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 清空列表，重新扫描一段时间；蓝牙关闭时只提示
	 */
	private void startScan() {
		stopScan();
		mDevices.clear();
		mDeviceListAdapter.setDeviceList(mDevices);
		if (!MyApp.getBluetoothAdapter().isEnabled()) {
			mShowTextView.setText(R.string.bluetooth_is_close);
			return;
		}
		mShowTextView.setText(R.string.again_start);
		mUiHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);
		mProgressBar.setVisibility(View.VISIBLE);
		MyApp.getBluetoothAdapter().startLeScan(mLeScanCallback);
	}

	private void stopScan() {
		mUiHandler.removeCallbacks(stopScanRunnable);
		MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		mProgressBar.setVisibility(View.GONE);
	}

	private Runnable stopScanRunnable = new Runnable() {

		@Override
		public void run() {
			stopScan();
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			final int version = readVersion(scanRecord);
			mUiHandler.post(new Runnable() {

				@Override
				public void run() {
					for (BluetoothDeviceInfo info : mDevices) {
						if (info.getBluetoothDevice().getAddress()
								.equals(device.getAddress())) {
							return;
						}
					}
					mDevices.add(new BluetoothDeviceInfo(device, version));
					mDeviceListAdapter.setDeviceList(mDevices);
				}
			});
		}
	};

	/**
	 * 广播包由 [长度][类型][数据...] 组成，长度为0结束；版本号是类型0xFF的第一个数据字节，没有则为0
	 */
	private static int readVersion(byte[] scanRecord) {
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			if (length == 0) {
				break;
			}
			if (length >= 2 && (scanRecord[i + 1] & 0xFF) == 0xFF
					&& i + 2 < scanRecord.length) {
				return scanRecord[i + 2] & 0xFF;
			}
			i += length + 1;
		}
		return 0;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			final BluetoothDeviceInfo device = mDevices.get(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.is_connect_the_device);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							connect(device);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	};

	/**
	 * 保存地址并把地址交给MainActivity去连接
	 */
	private void connect(BluetoothDeviceInfo device) {
		stopScan();
		String address = device.getBluetoothDevice().getAddress();
		Parameter.savaToSharedStr(mContext, "address", address);
		Parameter.isClickConnect = true;
		for (BluetoothDeviceInfo info : mDevices) {
			info.setConnecting(info == device);
		}
		mDeviceListAdapter.setDeviceList(mDevices);
		mShowTextView.setText(R.string.please_wait);
		mListener.sendMessage(address.getBytes());
	}

	@Override
	public void recvData(byte[] data) {
		super.recvData(data);
		if (data.length != 1) {
			return;
		}
		final String command = new String(data);
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				if ("2".equals(command)) {// 用户断开
					for (BluetoothDeviceInfo info : mDevices) {
						info.setConnecting(false);
					}
					mDeviceListAdapter.setDeviceList(mDevices);
					mShowTextView.setText(R.string.not_connected);
					mReConnectTextView.setVisibility(View.GONE);
				} else if ("4".equals(command)) {// 正在自动重连
					mReConnectTextView.setText(R.string.cancel_auto_connect);
					mReConnectTextView.setVisibility(View.VISIBLE);
				} else if ("5".equals(command)) {// 蓝牙关闭
					stopScan();
					mDevices.clear();
					mDeviceListAdapter.clearDeviceList();
					mShowTextView.setText(R.string.bluetooth_is_close);
					mReConnectTextView.setVisibility(View.GONE);
				}
			}
		});
	}
}
