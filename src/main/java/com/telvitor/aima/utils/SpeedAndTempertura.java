/*
 * Converts raw 12-bit ADC readings into speed, gauge angle, thermistor temperature and battery
 * voltage. Speed reads the stored voltage and tire strings, strips their last character, parses
 * them, and picks a top-speed factor by tire size; speed2Angle then applies a stored calibration
 * factor.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.util.Log;

import com.telvitor.aima.R;

public class SpeedAndTempertura {
	private static int R1 = 5600;
	private static int R2 = 150000;
	private static int B = 3950;
	private static double V = 3.3;
	static double K = 273.15;
	// K = 绝对温度
	static double T2 = K + 25;
	// T2 为 25℃ 对应的绝对温度
	// Rt=R25 * EXP (B * (1 / T1 - 1 / T2))

	/**
	 * 根据速度获取角度
	 * 
	 */
	public static int speed2Angle(Context context, int sped) {
		int angle = 0;
		if (sped == 0) {
			return 0;
		} else {
			double speed = getSpeed(context, sped);

			Log.e("aaaaa", "速度是：" + speed);
			int cal = Parameter.getToShareInt(context, "calibrationseekBar");
			switch (cal) {
			case -1:
				cal = 10;
				break;
			}
			// A stored value of -1 becomes 10, giving factor 1.0; a stored 12 gives 1.2.
			double calibration = cal / 10.0;// 得到校准因子
			double newSpeed = calibration * speed;
			// Example: speed 29.14 with factor 1.0 gives 101.98, truncated to 101.
			angle = (int) (3.5 * newSpeed);
		}

		return angle;
	}

	/**
	 * 根据AD值得到速度值
	 * 
	 * @param context 上下文
	 * @param sped AD值
	 * @return 速度
	 */
	private static double getSpeed(Context context, int sped) {
		// 电压
		String voltage = Parameter.getToShareStr(context, "carVoltage");
		if (voltage == null || "".equals(voltage)) {
			voltage = "60V";
		}
		// Drops the unit character, so "60V" becomes "60".
		voltage = voltage.substring(0, voltage.length() - 1);
		// 轮胎
		String tireStr = Parameter.getToShareStr(context, "tire");
		if (tireStr == null || "".equals(tireStr)) {
			String unite = context.getResources().getString(R.string.cun);
			tireStr = "14" + unite;
		}

		tireStr = tireStr.substring(0, tireStr.length() - 1);
		int vol;
		int tyre;
		try {
			vol = Integer.parseInt(voltage);
			tyre = Integer.parseInt(tireStr);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed parse uses 14 and 48, not the 60V default above.
			tyre = 14;
			vol = 48;
		}

		// 按轮胎尺寸取最高速度
		double inches = 60;
		if (tyre == 16) {
			inches = 60;
		} else if (tyre == 14) {
			inches = 52.5;
		} else if (tyre == 12) {
			inches = 37.5;
		}
		// Example: AD 4095, 14-inch tire, 60V gives 33.3 × 52.5 / 60 = 29.14.
		double speed = 33.3 * sped / 4095.0 * inches / vol;
		return speed;
	}

	/**
	 * 根据AD值得到温度
	 * 
	 * @param value AD值
	 * @return 温度（℃）
	 */
	public static double getTemperrature(int value) {
		// Computed in int before widening; AD 2048 gives 10000 and so 25℃.
		double R = 10000 * value / (4096 - value);
		Double temperrature = 1.0 / (Math.log(R / 10000.0) / B + 1.0 / T2) - K;

		return temperrature;
	}
	
	/**
	 * 根据电压获取电量
	 * 
	 * @param value AD值
	 * @return 电压值
	 */
	public static double getEnergy(int value) {
		return value * V*(R1+R2)/(R1*4096);
	}
}
