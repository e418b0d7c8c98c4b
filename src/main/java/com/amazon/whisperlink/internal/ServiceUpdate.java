/*
 * Carries one batch of advertising changes to explorers: services to add, as full descriptions,
 * and services to drop, by id alone.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.ArrayList;
import java.util.List;

/**
 * Local services an explorer must advertise, and the ids of services it must stop advertising.
 */
public class ServiceUpdate {
    public final List<Description> addedServices;
    public final List<String> removedServices;

    public ServiceUpdate(List<Description> addedServices, List<String> removedServices) {
        // Both lists are copied shallowly, so later changes to the caller's lists don't reach this
        // update; a null list fails here with NullPointerException.
        this.addedServices = new ArrayList<Description>(addedServices);
        this.removedServices = new ArrayList<String>(removedServices);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ServiceUpdate[added=");
        for (int i = 0; i < addedServices.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Only service ids are printed, e.g. "ServiceUpdate[added=a,b removed=[x]]".
            sb.append(addedServices.get(i).getSid());
        }
        sb.append(" removed=").append(removedServices).append(']');
        return sb.toString();
    }
}
