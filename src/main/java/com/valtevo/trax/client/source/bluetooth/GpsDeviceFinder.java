package com.valtevo.trax.client.source.bluetooth;

import com.valtevo.trax.logging.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Searches for a Bluetooth device whose friendly name contains the given
 * name and opens a connection to the service found on it.
 */
public final class GpsDeviceFinder implements DiscoveryListener {
	/* Lock that should be notified for synchronization purposes. */
	private static Object lock = new Object();
	/* URL of the last service record found. */
	private static String foundUrl = null;
	/**
	 * Service search looks only for this short UUID.
	 */
	private static final UUID[] serviceUuids = new UUID[] { new UUID(0x100) };
	
	/* Devices found during the inquiry, with their device classes. */
	@SuppressWarnings("unchecked")
	private Hashtable discoveredDevices = new Hashtable();
	// Number of service records
	private int serviceCount = 0;
	/* friendly name: */
	private String targetName;
	/* Bluetooth Agent for working with the stack */
	private DiscoveryAgent agent;

	/**
	 * Constructor. This sets the targetName it is looking for.
	 * 
	 * @param oTargetName
	 *            part of the friendly name of the targeted device
	 */
	private GpsDeviceFinder(String oTargetName) {
		targetName = oTargetName;
	}

	/**
	 * Searches for a device whose friendly name contains the given name and
	 * opens a connection to its service.
	 * 
	 * @param deviceName
	 *            part of the friendly name to look for
	 * @return the opened connection, or null if no device was found or an
	 *         error occurred
	 */
	public static synchronized StreamConnection connect(String deviceName) {
		// Static and synchronized, so only one search runs at a time; foundUrl and lock are shared
		// statics.
		try {
			// Cleared so a URL from an earlier search is not reused.
			foundUrl = null;
			// create a local object that handles discovery
			GpsDeviceFinder gpsDiscovery = new GpsDeviceFinder(deviceName);

			// wait for the search to complete on the device
			synchronized (lock) {
				// The wait below happens only if the inquiry started; otherwise no callback would
				// ever notify.
				boolean inquiryStarted = false;
				try {
					gpsDiscovery.agent = LocalDevice.getLocalDevice()
							.getDiscoveryAgent();
					gpsDiscovery.agent.startInquiry(
							DiscoveryAgent.GIAC, gpsDiscovery);
					inquiryStarted = true;
				} catch (Exception thr) {
					Logger.log(
							"Exception with Bluetooth", thr);
				}
				if (inquiryStarted) {
					// lock is held from starting the inquiry until here, and the callbacks must
					// take it to notify, so no notify can come before this wait; wait() releases
					// lock.
					lock.wait();
				}
			}
			
			// check if we have found a service
			if (foundUrl != null) {
				// Opened read-write; callers use it as an InputConnection.
				return (StreamConnection) Connector.open(foundUrl, Connector.READ_WRITE);
			} else {
				Logger.logAt(6, "No GPS device found");
				return null;
			}

		} catch (Exception thr) {
			Logger.log("Exception with Bluetooth", thr);
			return null;
		}
	}

	/**
	 * If several records arrive, the last URL wins. Arguments 0 and false ask for no
	 * authentication or encryption and no master role.
	 */
	public void servicesDiscovered(int transId, ServiceRecord[] records) {
		for (int i = 0; i < records.length; i++) {
			serviceCount++;
			foundUrl = records[i].getConnectionURL(0, false);
		}
	}

	/**
	 * Wakes connect() when the service search ends, whatever its outcome code.
	 */
	public void serviceSearchCompleted(int transId, int respCode) {
		synchronized (lock) {
			lock.notify();
		}
	}

	@SuppressWarnings("unchecked")
	public void inquiryCompleted(int discType) {
		boolean foundDevice = false;
		try {
			Enumeration deviceList = discoveredDevices.keys();
			while (deviceList.hasMoreElements()) {
				RemoteDevice device = (RemoteDevice) deviceList.nextElement();
				// Only the first device whose name contains targetName is searched; false allows a
				// cached name instead of asking the device.
				if ((device.getFriendlyName(false)).indexOf(targetName) >= 0) {
					agent.searchServices(null, serviceUuids, device, this);
					foundDevice = true;
					break;
				}
			}
		} catch (Exception thr) {
			Logger.log("Exception with Bluetooth", thr);
		}

		// With no service search started, connect() must be woken here or it waits forever.
		if (!foundDevice) {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Stores every discovered BT device
	 * 
	 * @param aDevice
	 *            the discovered BT device
	 * @param aClass
	 *            the device class (not used in this application)
	 */
	@SuppressWarnings("unchecked")
	public void deviceDiscovered(RemoteDevice aDevice, DeviceClass aClass) {
		// Keyed by device, so a device reported twice is stored once.
		discoveredDevices.put(aDevice, aClass);
	}
	
}
