package com.amazon.whisperlink.core.platform;

import android.content.Context;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * A service the platform itself hosts. Its description is fixed by the subclass, and it is
 * registered with the registrar as a system service.
 */
public abstract class DefaultSystemService extends DefaultService {

    protected Context context;

    protected DefaultSystemService() {
        super((Description) null);
        this.description = getSystemServiceDescription();
    }

    /**
     * Returns the fixed description of the system service.
     */
    public abstract Description getSystemServiceDescription();

    /**
     * System services are served on every internal channel, including the object cache through
     * which in-process callers reach them (PlatformCoreManager.getInternalChannel).
     */
    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.ALLOW;
    }

    /**
     * Gives the service the Android context of the platform.
     */
    public void initialize(Context ctx) {
        this.context = ctx;
    }

    /**
     * Called when a consumer application with the given id starts using the platform, so the
     * service can drop what it still holds for an earlier run of that application. Nothing to
     * drop by default.
     */
    public void whisperlinkConsumerInit(String id) {
    }
}
