package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local services explorers advertise (system and startable services, by sid) and the sids
 * removed from them.
 * <p>
 * The adders return true only when the cached set changed after it has been handed to the
 * explorers ({@link #getCachedServices()}), i.e. when a new announcement is due. Changes made
 * before discovery starts are part of the first snapshot and need no announcement.
 */
public class CachedServiceUpdates {
    private final Map<String, Description> addedServices = new LinkedHashMap<String, Description>();
    private final Set<String> removedServices = new LinkedHashSet<String>();
    private boolean handedOut = false;

    public synchronized void clear() {
        addedServices.clear();
        removedServices.clear();
        handedOut = false;
    }

    /**
     * @return a copy of the services to advertise and the sids to withdraw.
     */
    public synchronized ServiceUpdate getCachedServices() {
        handedOut = true;
        return new ServiceUpdate(new ArrayList<Description>(addedServices.values()),
                new ArrayList<String>(removedServices));
    }

    public synchronized boolean addAddedService(Description description) {
        return addInternal(description) && handedOut;
    }

    public synchronized boolean addAddedServices(List<Description> descriptions) {
        boolean changed = false;
        if (descriptions != null) {
            for (Description description : descriptions) {
                changed |= addInternal(description);
            }
        }
        return changed && handedOut;
    }

    public synchronized boolean addRemovedServices(List<String> sids) {
        boolean changed = false;
        if (sids != null) {
            for (String sid : sids) {
                if (addedServices.remove(sid) != null) {
                    changed = true;
                }
                changed |= removedServices.add(sid);
            }
        }
        return changed && handedOut;
    }

    private boolean addInternal(Description description) {
        if (description == null) {
            return false;
        }
        String sid = description.getSid();
        boolean wasRemoved = removedServices.remove(sid);
        Description old = addedServices.put(sid, description);
        return wasRemoved || old == null || !old.equals(description);
    }
}
