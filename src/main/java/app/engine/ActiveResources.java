/*
 * Tracks resources currently in use by key, holding each only through a weak reference so it can
 * be reclaimed, and hands a retained resource back to a listener once its wrapper is collected.
 * activate and deactivate add and remove entries under the object lock, and getActiveResource
 * looks one up and purges it when its referent is gone. A task started in the constructor blocks
 * on a reference queue and runs cleanupActiveReference for each collected reference, which drops
 * the map entry and passes any retained resource to onResourceReleased. The listener is used
 * without a null check, so setResourceListener must run before any cleanup reaches that call.
 */
package app.engine;

import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import load.Key;
import util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class ActiveResources {
   /**
    * Holds at most one reference per key, because activate replaces and resets any earlier entry.
    */
   final Map<Key, ResourceWeakReference> activeResources = new HashMap<>();
   private final boolean isMemoryCacheable;
   private final Executor executor;
   private final ReferenceQueue<EngineResource<?>> resourceQueue = new ReferenceQueue<>();
   private EngineResource.ResourceListener resourceListener;
   /**
    * Volatile so the cleanup thread sees a change made on another thread; the cleanup loop ends
    * only once this is true.
    */
   private volatile boolean shutdown;

   ActiveResources(boolean isMemoryCacheable) {
      // The default monitor thread runs at a positive Process priority, which on Android is lower
      // than the default, so cleanup yields to foreground work.
      this(isMemoryCacheable, Executors.newSingleThreadExecutor(new ThreadFactory() {
         public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
               public void run() {
                  Process.setThreadPriority(9);
                  r.run();
               }
            }, "glide-active-resources");
         }
      }));
   }

   ActiveResources(boolean isMemoryCacheable, Executor monitorExecutor) {
      this.isMemoryCacheable = isMemoryCacheable;
      this.executor = monitorExecutor;
      // The submitted task loops until shutdown is set, so it occupies one executor thread for the
      // life of this object.
      monitorExecutor.execute(new Runnable() {
         public void run() {
            ActiveResources.this.cleanReferenceQueue();
         }
      });
   }

   void setResourceListener(EngineResource.ResourceListener listener) {
      // Locks the listener first and then this object.
      synchronized(listener) {
         synchronized(this) {
            this.resourceListener = listener;
         }
      }
   }

   synchronized void activate(Key key, EngineResource<?> resource) {
      ResourceWeakReference toPut = new ResourceWeakReference(key, resource, this.resourceQueue, this.isMemoryCacheable);
      // The replaced reference is reset, so it no longer holds its underlying resource and, once
      // cleared, is not queued by the collector afterwards.
      ResourceWeakReference removed = this.activeResources.put(key, toPut);
      if (removed != null) {
         removed.reset();
      }

   }

   synchronized void deactivate(Key key) {
      ResourceWeakReference removed = this.activeResources.remove(key);
      if (removed != null) {
         removed.reset();
      }

   }

   @Nullable
   synchronized EngineResource<?> getActiveResource(Key key) {
      EngineResource<?> active = null;
      ResourceWeakReference activeRef = this.activeResources.get(key);
      if (activeRef != null) {
         active = activeRef.get();
         // A null referent means the wrapper was collected before the queue was drained, so the
         // stale entry is cleaned up here instead of waiting for the background loop.
         if (active == null) {
            this.cleanupActiveReference(activeRef);
         }
      }

      return active;
   }

   void cleanReferenceQueue() {
      while(!this.shutdown) {
         try {
            // remove() blocks until the collector enqueues a cleared reference.
            ResourceWeakReference ref = (ResourceWeakReference)this.resourceQueue.remove();
            this.cleanupActiveReference(ref);
         } catch (InterruptedException e) {
            // Restores the interrupt flag; the loop still keeps running until shutdown is true.
            Thread.currentThread().interrupt();
         }
      }

   }

   void cleanupActiveReference(@NonNull ResourceWeakReference ref) {
      Resource<?> resource;
      synchronized(this) {
         this.activeResources.remove(ref.key);
         // A reference that is not cacheable, or that was reset, carries no resource, so only its
         // map entry is dropped.
         if (!ref.isCacheable || ref.resource == null) {
            return;
         }
         resource = ref.resource;
      }
      // Released outside the lock so the listener is not called while holding it
      EngineResource<?> newResource = new EngineResource<>(resource, true, false, ref.key, this.resourceListener);
      this.resourceListener.onResourceReleased(ref.key, newResource);
   }

   /**
    * Pairs a weak reference to the EngineResource with a strong reference to its underlying
    * resource, so that data can outlive its collected wrapper and be handed to the listener.
    */
   static final class ResourceWeakReference extends WeakReference<EngineResource<?>> {
      final Key key;
      final boolean isCacheable;
      @Nullable
      Resource<?> resource;

      ResourceWeakReference(@NonNull Key key, @NonNull EngineResource<?> referent, @NonNull ReferenceQueue<? super EngineResource<?>> queue, boolean isActiveResourceRetentionAllowed) {
         super(referent, queue);
         this.key = Preconditions.checkNotNull(key);
         // Retains the resource only when both flags hold, e.g. a cacheable referent in an
         // ActiveResources built with isMemoryCacheable false keeps null here, and its cleanup
         // only removes the key.
         this.resource = referent.isCacheable() && isActiveResourceRetentionAllowed ? Preconditions.checkNotNull(referent.getResource()) : null;
         this.isCacheable = referent.isCacheable();
      }

      void reset() {
         this.resource = null;
         this.clear();
      }
   }
}
