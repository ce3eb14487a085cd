/*
 * Holds a device identity as fixed-size byte fields serialized as one 48-byte block: unique (8),
 * uhwid (20), model (4), osVersion (4) and reserved (12), read by the stream constructor and
 * written by getBytes in that same order. hwVersion is not part of that block; Profile stores it
 * separately and sets it after parsing. equals and hashCode cover the first four fields and skip
 * reserved and both version numbers.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceId {
	
	private final int version = 1;
	private int hwVersion = 1;
	private byte[] unique;
	private byte[] uhwid;
	private byte[] model;
	private byte[] osVersion;
	private byte[] reserved;
	
	public DeviceId() {
		unique = new byte[8];
		uhwid = new byte[20];
		model = new byte[4];
		osVersion = new byte[4];
		reserved = new byte[12];
	}
	
	public DeviceId(InputStream bb) throws IOException {
		unique = new byte[8];
		// Any read that returns fewer bytes than requested, including -1 at end of stream, aborts
		// the parse, so the stream must supply all 48 bytes.
		if(bb.read(unique) != 8) {
			throw new IOException("Bytes insuficientes(unique)");
		}
		uhwid = new byte[20];
		if(bb.read(uhwid) != 20) {
			throw new IOException("Bytes insuficientes(uhwid)");
		}
		model = new byte[4];
		if(bb.read(model) != 4) {
			throw new IOException("Bytes insuficientes(model)");
		}
		osVersion = new byte[4];
		if(bb.read(osVersion) != 4) {
			throw new IOException("Bytes insuficientes(osVersion)");
		}
		reserved = new byte[12];
		if(bb.read(reserved) != 12) {
			throw new IOException("Bytes insuficientes(reserved)");
		}
	}

	public int getHwVersion() {
		return hwVersion;
	}

	public void setHwVersion(int hwVersion) {
		this.hwVersion = hwVersion;
	}

	public void setModel(byte[] model) {
		this.model = model;
	}

	/**
	 * The counter tallies non-zero bytes, so the result is true only when all eight bytes are
	 * zero, as after the no-argument constructor; a single byte of 5 makes it false.
	 */
	public boolean isUniqueEmpty() {
		int zeros = 0;
		for(int i = 0; i < unique.length; i++) {
			if(unique[i] != 0) {
				zeros++;
			}
		}
		return zeros == 0 ? true : false;
	}

	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		bb.write(unique);
		bb.write(uhwid);
		bb.write(model);
		bb.write(osVersion);
		bb.write(reserved);
		return bb.toByteArray();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
            return false;
        }
		
		// Loop bounds come from this instance's arrays, and reserved is never compared, so two ids
		// that differ only there are equal.
		final DeviceId instance = (DeviceId) obj;
		for(int i = 0; i < unique.length; i++) {
			if(unique[i] != instance.unique[i]) {
				return false;
			}
		}
		for(int i = 0; i < uhwid.length; i++) {
			if(uhwid[i] != instance.uhwid[i]) {
				return false;
			}
		}
		for(int i = 0; i < model.length; i++) {
			if(model[i] != instance.model[i]) {
				return false;
			}
		}
		for(int i = 0; i < osVersion.length; i++) {
			if(osVersion[i] != instance.osVersion[i]) {
				return false;
			}
		}
		return true;
	}

	public void setOsVersion(byte[] osVersion) {
		this.osVersion = osVersion;
	}

	public void setUnique(byte[] uniqueId) {
		this.unique = uniqueId;
	}

	public void setUhwid(byte[] uhwid) {
		this.uhwid = uhwid;
	}

	@Override
	public int hashCode() {
		// Each field adds its signed bytes (0xFF counts as -1) and the total is then multiplied by
		// 29; with every field zero the result is 7 * 29^4 = 4950967.
		int hash = 7;
		for(int i = 0; i < unique.length; i++) {
			hash += unique[i];
		}
		hash *= 29;
		for(int i = 0; i < uhwid.length; i++) {
			hash += uhwid[i];
		}
		hash *= 29;
		for(int i = 0; i < model.length; i++) {
			hash += model[i];
		}
		hash *= 29;
		for(int i = 0; i < osVersion.length; i++) {
			hash += osVersion[i];
		}
		hash *= 29;
		return hash;
	}

	public byte[] getUnique() {
		return unique;
	}
	
}
