package events;

import app.virtualid.VirtualIdListener;

/**
 * Events of a virtual-id request.
 */
public interface IdvEvents extends VirtualIdListener {
}
