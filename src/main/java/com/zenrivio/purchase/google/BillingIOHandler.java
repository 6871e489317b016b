/*
 * Runs billing requests in order on a background handler thread and manages one binding to the
 * billing service in the com.android.vending package. enqueue adds a request and, when that makes
 * the queue non-empty, posts the basic message. handleMessage then does one of three things: shuts
 * down an idle connection, starts binding, or sends every queued request and arms a delayed
 * shutdown. onConnected stores the service interface and posts the basic message again so the
 * queue drains. onDisconnected, or a failed bind, completes every queued request with code 3.
 */
package com.zenrivio.purchase.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

import java.util.LinkedList;

final class BillingIOHandler extends Handler {
	
	// Internal interface or class

    private class ServiceConnectionImpl implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder service) {
            onConnected(this, service);
        }

        public void onServiceDisconnected(ComponentName name) {
            onDisconnected(this);
        }
    }
    
	private static final int MESSAGE_BASIC_UID = 200;
    private static final int MESSAGE_CONNECTION_MAX_TTL = 4;
    /**
     * 4 * 1000 * 30 = 120000 ms, so an idle connection is unbound two minutes after the last pass
     * that sent requests.
     */
    private static final int MESSAGE_BASIC_TTL = MESSAGE_CONNECTION_MAX_TTL * 1000 * 30;

    private static BillingIOHandler instance = null;
    
    public static synchronized BillingIOHandler getInstance(final Context context) {
        if (null == instance) {
            instance = new BillingIOHandler(context);
        }
        return instance;
    }
    
	// Member variables

	private final Context context;
    /**
     * First-in, first-out queue, shared between enqueue callers and the handler thread.
     */
    private final LinkedList<BillingRequests.BaseRequest> pendingRequests = new LinkedList<BillingRequests.BaseRequest>();
    
    private IInAppBillingService service;
    private ServiceConnection connection;

	private BillingIOHandler(Context context) {
    	super(BackgroundExecutor.getHandlerThread().getLooper());

    	this.context = context.getApplicationContext();
    }

    // Private methods

	private final void sendPendingRequests() {
        for (;;) {
            final BillingRequests.BaseRequest request;
            final IInAppBillingService service;
            synchronized (this) {
                if (null == this.service || pendingRequests.isEmpty()) {
                    break;
                }
                service = this.service;
                request = pendingRequests.pop();
            }

            if (LogFacade.isLoggable("BillingIOHandler", 3)) {
                LogFacade.debug("BillingIOHandler", "Send: " + request);
            }
            request.send2(service);
        }
    }

    private final void onDisconnected(final ServiceConnection connection) {
        LogFacade.debug("BillingIOHandler", "Billing service is disconnected now...");
        
        boolean handleDisconnection = false;
        synchronized(this) {
            // Ignores callbacks from a connection that has already been replaced or shut down.
            if (connection == this.connection) {
                this.connection = null;
                handleDisconnection = true;
            }
        }

        if (handleDisconnection) {
            withdrawPendingRequests();
        }
    }

    private final void onConnected(final ServiceConnection connection, IBinder binder) {
        LogFacade.debug("BillingIOHandler", "Billing service is connected now...");

        boolean handleConnection = false;
        synchronized(this) {
            if (connection == this.connection) {
                service = IInAppBillingService.Stub.asInterface(binder);
                handleConnection = true;
            }
        }

        if (handleConnection) {
            // Makes handleMessage run on the handler thread, where the queue is drained.
            sendMessage(obtainMessage(MESSAGE_BASIC_UID));
        }
    }

    private final boolean handleShutdown2(Message msg) {
        ServiceConnection connectionToShutdown = null;
        boolean result = false;
        
		synchronized(this) {
		    // Only the delayed shutdown message closes the connection, and only when the queue is
		    // empty; any other message, or a waiting request, keeps the connection open.
		    if (pendingRequests.isEmpty() && MESSAGE_BASIC_UID + 1 == msg.what) {
		        result = true;
		        connectionToShutdown = connection;
		        service = null;
		        connection = null;
		    }
		}
		
		if (null != connectionToShutdown) {
		    LogFacade.debug("BillingIOHandler", "Shutdown the connnection to billing service");
		    try {
		        context.unbindService(connectionToShutdown);
		    } catch (Exception ex) {
		        LogFacade.verbose("BillingIOHandler", "handleShutdown()", ex);
		    }
		}
		
		return result;
    }
    
    private final void withdrawPendingRequests() {
        for (;;) {
            final BillingRequests.BaseRequest request;
            synchronized (this) {
                if (pendingRequests.isEmpty()) {
                    break;
                }
                request = pendingRequests.pop();
            }

            if (LogFacade.isLoggable("BillingIOHandler", 3)) {
                LogFacade.debug("BillingIOHandler", "Withdraw: " + request);
            }
            request.complete(3);
        }
    }

    private final boolean handleConnection2(Message msg) {
        ServiceConnection connectionToBind = null;
        boolean ret = false;
        
        synchronized(this) {
            // Binding is needed only when requests are waiting and no service is set. If a
            // connection already exists, the bind is under way, and the true result makes
            // handleMessage wait for onConnected.
            if (!pendingRequests.isEmpty() && null == service) {
                connectionToBind = connection;
                ret = true;
            }
        }
        
        if (ret && null == connectionToBind) {
            LogFacade.debug("BillingIOHandler", "Create a connnection to billing service");
            connection = new ServiceConnectionImpl();
            
            try {
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // A false return clears the connection, so the queued requests are completed with
                // code 3 just below.
                if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    connection = null;
                }
            } catch (Exception ex) {
                LogFacade.warn("BillingIOHandler", "handleConnection()", ex);
            }
            
            if (null == connection) {
                withdrawPendingRequests();
            }
       }
        
        return ret;
    }

    // Protected or package protected methods

    public void enqueue(BillingRequests.BaseRequest request) {
    	synchronized (this) {
    		pendingRequests.add(request);
    		// Only the first request into an empty queue posts a message; later ones are picked up
    		// by the drain that is pending or running.
    		if (1 == pendingRequests.size()) {
    			sendMessage(obtainMessage(MESSAGE_BASIC_UID));
    		}
    	}
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Every pass cancels the pending shutdown, so the idle timer restarts from the latest
        // activity.
        removeMessages(MESSAGE_BASIC_UID + 1);
        
        if (!handleShutdown2(msg) &&
            !handleConnection2(msg)) {
        	
            sendPendingRequests();

            // Shut the idle connection down once the timeout passes
            synchronized (this) {
                sendMessageDelayed(obtainMessage(MESSAGE_BASIC_UID + 1), MESSAGE_BASIC_TTL);
            }
        }
    }
}
