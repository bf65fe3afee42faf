/*
 * Shows the About screen. It inflates the layout and selects the contact radio button at start.
 * Changing the radio group switches between the introduction and contact panels. Tapping the web
 * contact text opens WebViewActivity, and a label shows the app's version name. Received device
 * bytes are logged and then handed to BaseFrament's normal handling.
 */
package com.telvitor.aima.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.aima.R;

public class AboutFragment extends BaseFrament {

	private TextView mWebTextView;
	private TextView mVersionTextView;

	private RadioGroup mAboutGroup;// 联系方式RadioGroup
	private RadioButton mAboutUsRadioButton;
	private RelativeLayout mIntroductionLinearLayout;
	private RelativeLayout mContactUsLinearLayout;// 联系我们

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The super call fills in BaseFrament's toast, context and MainActivity reference, so it
		// must run before anything here relies on them.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_about, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		mWebTextView = (TextView) view.findViewById(R.id.web_contact_us);
		mVersionTextView = (TextView)view.findViewById(R.id.version);
		mAboutGroup = (RadioGroup) view.findViewById(R.id.aboutRadioGroup_about);
		mAboutUsRadioButton = (RadioButton) view.findViewById(R.id.contactUsRadioButton_about);
		mIntroductionLinearLayout = (RelativeLayout) view.findViewById(R.id.instoductionsLinearLayout_contact);
		mContactUsLinearLayout = (RelativeLayout) view.findViewById(R.id.contactUsLinearLayout_contact);

		// This is checked before the listener is attached on the next lines, so onCheckedChanged
		// does not fire for it; the starting panel visibility comes from the layout itself.
		mAboutUsRadioButton.setChecked(true);
		mWebTextView.setOnClickListener(this);
		mAboutGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		// For a versionName of 1.0, the label is the version string resource followed by ":V1.0".
		mVersionTextView.setText(getResources().getString(R.string.version)+":"+getVersionName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_contact_us:
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Only the two known button ids change visibility; any other id leaves both panels as they
	 * are.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.contactUsRadioButton_about:
				mIntroductionLinearLayout.setVisibility(View.GONE);
				mContactUsLinearLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.introductionsRadioButton_about:
				mIntroductionLinearLayout.setVisibility(View.VISIBLE);
				mContactUsLinearLayout.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void recvData(byte[] mMessage) {
		// The version name is used as the log tag, so an empty version gives an empty tag.
		Log.e(getVersionName(), "收到数据了About");
		super.recvData(mMessage);
	}
	
	/**
	 * Returns "V" plus the manifest versionName, or "" when versionName is null or the package
	 * lookup throws NameNotFoundException.
	 */
	private String getVersionName(){
		PackageManager packageManager = getActivity().getPackageManager();
		String versionName = "";
		try {
			PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			versionName = info.versionName;
			if (versionName != null) {
				versionName = "V"+versionName;
			} else {
				versionName = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
