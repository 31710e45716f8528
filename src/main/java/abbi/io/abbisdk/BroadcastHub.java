package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple wrapper around {@link LocalBroadcastManager} to handle listener registration and usage
 * for receiving them, using a broadcast based method. This is a singleton.
 */
public class BroadcastHub {

  private static final BroadcastHub INSTANCE = new BroadcastHub();

  /**
   * Maps the listener's toString() to its Registration list, so two listeners with equal
   * toString() share one entry.
   */
  private final Map receiversByListener;

  /**
   * Maps an action to the listener keys registered for it. broadcast only sends when this list is
   * non-empty.
   */
  private final Map listenersByAction;

  public static BroadcastHub getInstance() {
    return INSTANCE;
  }

  private BroadcastHub() {
    receiversByListener = new HashMap();
    listenersByAction = new HashMap();
  }

  /**
   * Creates a receiver that forwards an action to the listener registered under the given key.
   */
  private BroadcastReceiver createReceiver(final String listenerKey) {
    // Delivers to the first live listener under the key and then returns, so each receiver call
    // reaches one listener. Entries whose listener was collected are dropped as they are met.
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        List receivers = (List) receiversByListener.get(listenerKey);
        if (receivers != null && !receivers.isEmpty()) {
          for (int i = 0; i < receivers.size(); i++) {
            Registration r = (Registration) receivers.get(i);
            if (r.listenerRef.get() != null) {
              // send broadcast event only if the receiver is still alive
              ((BroadcastListener) r.listenerRef.get())
                  .onBroadcastEvent(action, intent.getExtras());
              return;
            } else {
              // remove receiver from list
              Logger.info("onReceive() weak refrence %s was removed.", listenerKey);
              ((List) receiversByListener.get(listenerKey)).remove(i);
              ((List) listenersByAction.get(action)).remove(listenerKey);
              getBroadcastManager().unregisterReceiver(r.receiver);
            }
          }
        }
      }
    };
  }

  /**
   * @return An instance of LocalBroadcastManager
   */
  private LocalBroadcastManager getBroadcastManager() {
    // Always bound to the application context, so the same manager is used process-wide.
    return LocalBroadcastManager.getInstance(AppContextProvider.getContext());
  }

  /**
   * Unregisters a Broadcast listener in a safe manner (removing its receiver from LBM as well).
   *
   * @param listener
   *     A Broadcast listener that wants to stop listening to events.
   */
  public void unregister(BroadcastListener listener) {
    // find listener key
    String listenerKey = listener.toString();
    // get all receivers assigned to this listener
    List receivers = (List) receiversByListener.get(listenerKey);
    // The listener is held only weakly, so unregister is what removes its receivers from the
    // broadcast manager.
    if (receivers != null && !receivers.isEmpty()) {
      // remove mapping from map
      receiversByListener.remove(listenerKey);
      // go over all receivers and unregister from LBM and remove them from listenersByAction map
      for (Registration registration : (List<Registration>) receivers) {
        getBroadcastManager().unregisterReceiver(registration.receiver);
        for (String action : registration.actions) {
          ((List) listenersByAction.get(action)).remove(listenerKey);
        }
      }
    }
  }

  /**
   * Registers a Broadcast listener to one or more events via its handle, dynamically creating same.
   *
   * @param listener
   *     A Broadcast listener that wants to receive a broadcast notification.
   * @param actions
   *     An arrays of actions to listen to using the passed listener as handler.
   */
  public void register(BroadcastListener listener, String... actions) {
    // Each call adds a new Registration with its own receiver. Registering the same action again
    // makes the listener get that event once per registration.
    String listenerKey = listener.toString();
    List receivers = (List) receiversByListener.get(listenerKey);
    if (receivers == null) {
      // listener hasn't registered in the past, create a new array mapping
      receivers = new ArrayList();
      receiversByListener.put(listenerKey, receivers);
    }
    Registration registration = new Registration(actions, listener,
        createReceiver(listenerKey));
    receivers.add(registration);
    // register listener to the requested broadcast events
    for (String action : actions) {
      // add listener to the list of listeners for this action
      List actionListeners = (List) listenersByAction.get(action);
      if (actionListeners == null) {
        // no one registered before to this action, create a new array mapping
        actionListeners = new ArrayList();
        listenersByAction.put(action, actionListeners);
      }
      // Keeps each action's key list free of duplicates even when a listener registers repeatedly.
      if (!actionListeners.contains(listenerKey)) {
        // add listener to the listeners of this action
        actionListeners.add(listenerKey);
      }
      // create an intent filter for this action
      IntentFilter iFilter = new IntentFilter(action);
      // register this listener's receiver
      getBroadcastManager().registerReceiver(registration.receiver, iFilter);
    }
  }

  /**
   * Broadcast a new event with a given action and optional arguments in the form of a {@link
   * Bundle}.
   *
   * @param action String action to send.
   * @param params Argument bundle to send.
   */
  public void broadcast(@NonNull String action, @Nullable Bundle params) {
    // With no registered listener nothing is sent. A false result from sendBroadcast means no
    // receiver matched.
    List actionListeners = (List) listenersByAction.get(action);
    if (actionListeners != null && !actionListeners.isEmpty()) {
      Intent i = new Intent(action);
      if (params != null) {
        i.putExtras(params);
      }
      // broadcast event and log any failure
      if (!getBroadcastManager().sendBroadcast(i)) {
        Logger.warn("sending broadcast failed! key: %s. value: %s", action,
            params == null ? "null" : params);
      }
    }
  }

  /**
   * Interface for receiving broadcast calls from other components
   */
  public interface BroadcastListener {
    /**
     * Triggered when a listener listens to an action and a broadcast has been made.
     *
     * @param action
     *     The specified action to which the listener listened to.
     * @param data
     *     A {@link Bundle} that carries extra data about the action and other context.
     */
    void onBroadcastEvent(String action, Bundle data);
  }

  /**
   * Holds a set of actions, a weakly referenced listener and the receiver created for it.
   */
  static class Registration {
    private final String[] actions;

    /**
     * Held weakly so the hub does not keep the listener alive.
     */
    private final WeakReference listenerRef;

    private final BroadcastReceiver receiver;

    /**
     * Creates a new instance of registration.
     *
     * @param actions
     *     Array of actions to use in intent filter.
     * @param listener
     *     listener to bind with.
     * @param receiver
     *     receiver to handle the event and raise an event to the listener.
     */
    Registration(String[] actions, BroadcastListener listener, BroadcastReceiver receiver) {
      this.actions = actions;
      this.listenerRef = new WeakReference<>(listener);
      this.receiver = receiver;
    }
  }
}
