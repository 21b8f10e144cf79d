/*
 * Holds app-wide mutable state in static fields shared across classes without synchronization:
 * connection flags, Bluetooth handles, the signed-in user and user defaults. HeartRate's
 * constructor reads age and currentMinHR, and MyURL.getProfileAdd builds on baseurl.
 */
package com.tallevik.sports.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tallevik.sports.firebase.User;
import com.tallevik.sports.profile.BleManager;
import com.tallevik.sports.profile.BleManagerCallbacks;

import java.util.ArrayList;

public class GlobalVar
{
    public static boolean mDeviceConnected;
    public static double FIRMWARE_VERSION = 1.4;

    public static long AppVersion = 3;
    public static String baseurl = "https://functions.app-backend.example/api";
    public static long FILE_VERSION = 2;
    public static boolean isNeedTxPowerInit = false;
    public static boolean isNotShowedForFirmwareUpdate = true;
    public static BluetoothGattCharacteristic mTxPowerCharacteristic;
    public static BluetoothDevice mBluetoothDevice;
    public static BluetoothGatt mBluetoothGatt;
    public static BleManager<? extends BleManagerCallbacks> mBleManager;
    public static String uid = "";
    public static int nTime;
    public static User gUser;
    /**
     * Defaults read whenever a HeartRate is constructed; change them before creating one to affect
     * its zones.
     */
    public static int currentMinHR = 60;
    public static int age = 40;
    public static DataItem selectedDataItem;
    public static int monitorActivityCounter;
    public static ArrayList<Integer> pageStack = new ArrayList<Integer>();
}
