/*
 * Value object for one virtual id outcome: the server URL and id type, the current id, a second id
 * value reported alongside it, and the identification it was requested for. VirtualIdSession
 * builds it and passes it to its listener, and nothing here changes it after construction.
 */
package app.virtualid;

public class VirtualIdResult {
	private String serverUrl;
	private int idType;
	private String virtualId;
	private String previousVirtualId;
	private String identification;

	public VirtualIdResult(String serverUrl, int idType, String virtualId, String previousVirtualId,
			String identification) {
		this.serverUrl = serverUrl;
		this.idType = idType;
		this.virtualId = virtualId;
		this.previousVirtualId = previousVirtualId;
		this.identification = identification;
	}

	public String getIdentification() {
		return identification;
	}

	public String getVirtualId() {
		return virtualId;
	}

	public String getPreviousVirtualId() {
		return previousVirtualId;
	}

	public int getIdType() {
		return idType;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
