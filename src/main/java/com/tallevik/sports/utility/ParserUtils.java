package com.tallevik.sports.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Value formatters functions.
 */
public class ParserUtils
{
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Formats the given characteristic's value as hex bytes.
	 * @param characteristic
	 *            the characteristic that contains the value.
	 * @return the formatted value.
	 */
	public static String parse(final BluetoothGattCharacteristic characteristic)
	{
		return parse(characteristic.getValue());
	}

	/**
	 * Formats the given descriptor's value as hex bytes.
	 * @param descriptor
	 *            whose value we would like to format.
	 * @return the formatted value.
	 */
	public static String parse(final BluetoothGattDescriptor descriptor)
	{
		return parse(descriptor.getValue());
	}

	/**
	 * Formats the value as dash-separated hex bytes.
	 * @param data
	 *            the characteristic value
	 * @return the formatted value, or an empty string for no data
	 */
	public static String parse(final byte[] data)
	{
		if (data == null || data.length == 0)
			return "";

		// Two hex digits per byte and a dash between bytes gives 3n - 1 characters. For {0x0A,
		// 0xFF} the result is "(0x) 0A-FF".
		char[] hexChars = new char[data.length * 3 - 1];
		for ( int j = 0; j < data.length; j++ )
		{
			// Masking with 0xFF stops negative bytes from sign-extending, so 0xFF maps to "FF".
			int v = data[j] & 0xFF;

			int offset = j * 3;
			hexChars[offset] = HEX_ARRAY[v >>> 4];
			hexChars[offset + 1] = HEX_ARRAY[v & 0x0F];
			if(j != data.length - 1) // no separator after the last byte
				hexChars[offset + 2] = '-';
		}
		return "(0x) " + new String(hexChars);
	}

	/**
	 * Same digits as parse but with no separators and a plain "0x" prefix. {0x0A, 0xFF} gives
	 * "0x0AFF", and null or empty input gives "".
	 */
	public static String parseDebug(final byte[] data)
	{
		if (data == null || data.length == 0)
			return "";

		char[] hexChars = new char[data.length * 2];
		for ( int j = 0; j < data.length; j++ )
		{
			int v = data[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return "0x" + new String(hexChars);
	}

}
