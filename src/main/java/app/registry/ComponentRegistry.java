/*
 * Builds a lookup from each Component's interface class to its Provider when the registry is
 * constructed.
 */
package app.registry;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.firebase.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentRegistry
{
    private final Map providersByInterface;

    @KeepForSdk
    public ComponentRegistry(@NonNull final Set<Component> set) {
        this.providersByInterface = new HashMap();
        // put replaces earlier entries, so when two components share an interface class, the one
        // the set iterates later wins.
        for (final Component component : set) {
            this.providersByInterface.put(component.getInterface(), component.getProvider());
        }
    }

    /**
     * Pairs an interface class with the Provider registered for it; the generic bound limits the
     * class to subtypes of RemoteModel.
     */
    @KeepForSdk
    public static class Component
    {
        private final Class interfaceClass;
        private final Provider provider;

        @KeepForSdk
        public <RemoteT extends RemoteModel> Component(@NonNull final Class<RemoteT> interfaceClass, @NonNull final Provider<Object> provider) {
            this.interfaceClass = interfaceClass;
            this.provider = provider;
        }

        final Provider getProvider() {
            return this.provider;
        }

        final Class getInterface() {
            return this.interfaceClass;
        }
    }
}
