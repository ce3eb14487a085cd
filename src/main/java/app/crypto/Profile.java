/*
 * Models a 350-byte record that embeds two DeviceId blocks, one for the current device and one for
 * the old device. The stream constructor and toBytes walk the same layout: version 2, hash 20,
 * device 48, oldDevice 48, idSw 48, idSwOld 48, perks 1, wifiOrGps 49, the two devices' hwVersion
 * ints at 4 bytes each, reserved 77 and system 1. The hwVersion values sit apart from each
 * DeviceId block, so they are parsed here and pushed into the devices, then read back from them
 * when writing.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Profile {
	
	private byte[] version;
	private byte[] hash;
	private DeviceId device;
	private DeviceId oldDevice;
	private byte[] idSw;
	private byte[] idSwOld;
	private byte[] perks;
	private byte[] wifiOrGps;
	private byte[] reserved;
	private byte[] system;
	
	public Profile() {
		reserved = new byte[77];
		device = new DeviceId();
		oldDevice = new DeviceId();
		version = new byte[2];
		hash = new byte[20];
		idSw = new byte[48];
		idSwOld = new byte[48];
		perks = new byte[1];
		wifiOrGps = new byte[49];
		system = new byte[1];
	}

	public Profile(InputStream bb) throws IOException {
		version = new byte[2];
		if(bb.read(version) != 2) {
			throw new IOException("Bytes insuficientes(version)");
		}
		hash = new byte[20];
		if(bb.read(hash) != 20) {
			throw new IOException("Bytes insuficientes(hash)");
		}
		// Each DeviceId consumes its 48 bytes from the same stream, so these two calls must stay
		// between hash and idSw.
		device = new DeviceId(bb);
		oldDevice = new DeviceId(bb);
		
		idSw = new byte[48];
		if(bb.read(idSw) != 48) {
			throw new IOException("Bytes insuficientes(idSw)");
		}
		idSwOld = new byte[48];
		if(bb.read(idSwOld) != 48) {
			throw new IOException("Bytes insuficientes(idSwOld)");
		}
		perks = new byte[1];
		if(bb.read(perks) != 1) {
			throw new IOException("Bytes insuficientes(perks)");
		}
		wifiOrGps = new byte[49];
		if(bb.read(wifiOrGps) != 49) {
			throw new IOException("Bytes insuficientes(wifiOrGps)");
		}
		// The buffer is reused for both ints; the first value is applied to device before the
		// second read overwrites it.
		byte[] b = new byte[4];
		if(bb.read(b) != 4) {
			throw new IOException("Bytes insuficientes(idHwVersion)");
		}
		device.setHwVersion(ByteUtils.readInt(b, 0));
		if(bb.read(b) != 4) {
			throw new IOException("Bytes insuficientes(idHwOldVersion)");
		}
		oldDevice.setHwVersion(ByteUtils.readInt(b, 0));
		
		reserved = new byte[77];
		if(bb.read(reserved) != 77) {
			throw new IOException("Bytes insuficientes(reserved)");
		}
		system = new byte[1];
		if(bb.read(system) != 1) {
			throw new IOException("Bytes insuficientes(sistema)");
		}
		
	}
	
	public DeviceId getDevice() {
		return device;
	}

	public void setDevice(DeviceId device) {
		this.device = device;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		// Explicit lengths keep the layout fixed: a longer array set through a setter is
		// truncated, and a shorter one makes write throw IndexOutOfBoundsException.
		bb.write(version, 0, 2);
		bb.write(hash, 0, 20);
		bb.write(device.getBytes());
		bb.write(oldDevice.getBytes());
		bb.write(idSw, 0, 48);
		bb.write(idSwOld, 0, 48);
		bb.write(perks, 0, 1);
		bb.write(wifiOrGps, 0, 49);
		byte[] hwVersion = new byte[4];
		ByteUtils.writeInt(hwVersion, 0, device.getHwVersion());
		bb.write(hwVersion);
		// The buffer can be refilled for oldDevice because write has already copied device's four
		// bytes.
		ByteUtils.writeInt(hwVersion, 0, oldDevice.getHwVersion());
		bb.write(hwVersion);
		bb.write(reserved, 0, 77);
		bb.write(system, 0, 1);
		return bb.toByteArray();
	}

	public DeviceId getOldDevice() {
		return oldDevice;
	}

	public void setOldDevice(DeviceId oldDevice) {
		this.oldDevice = oldDevice;
	}

	public void setIdSw(byte[] id) {
		idSw = id;
	}

	public void setIdSwOld(byte[] id) {
		idSwOld = id;
	}

	public byte[] getIdSw() {
		return idSw;
	}


	public void setReserved(byte[] reserved) {
		this.reserved = reserved;
	}

	public void setSystem(byte[] system) {
		this.system = system;
	}

	public void setVersion(byte[] version) {
		this.version = version;
	}

	public void setWifiOrGps(byte[] wifiOrGps) {
		this.wifiOrGps = wifiOrGps;
	}

	public byte[] getVersion() {
		return version;
	}


}
