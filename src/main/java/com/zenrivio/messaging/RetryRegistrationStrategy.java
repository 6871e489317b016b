package com.zenrivio.messaging;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.messaging.MessagingService.Registration;
import com.zenrivio.schedule.ExponentialBackoffTrigger;
import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;

import java.util.Collection;

/**
 * Wraps another strategy and forwards the availability, lookup and initialization calls unchanged.
 * It adds retries around register. A successful registration deletes the scheduled job
 * "mfe.msg.retry_reg". A failed registration schedules that job while any channel is still
 * available and deletes it otherwise, and the original exception is always rethrown. When the job
 * runs, it registers again through MessagingDelegate and then lengthens the trigger's interval. If
 * the manager's strategy is this class, that call goes back through register and so schedules or
 * cancels the job again.
 */
public class RetryRegistrationStrategy implements RegistrationStrategy {

	public RetryRegistrationStrategy(Context context, RegistrationStrategy delegate) {
		// The strategy keeps the application context, so it does not hold a shorter-lived context
		// while retries are scheduled.
		this.context = context.getApplicationContext();
		this.delegate = delegate;
	}

	protected final Context context;
	protected final RegistrationStrategy delegate;
	
	@Override
	public boolean isAnyAvailable(Collection<MessagingChannel> channels) {
		return delegate.isAnyAvailable(channels);
	}

	@Override
	public Registration findRegistration(Collection<MessagingChannel> channels) {
		return delegate.findRegistration(channels);
	}

	protected final void cancelRetry(){
		
		new ScheduleManagerDelegate(context).delete2("mfe.msg.retry_reg");
	}
	
	protected final void scheduleRetry(){

		ScheduleManager schManager = new ScheduleManagerDelegate(context);
		ScheduleManager.ScheduleInfo info = schManager.get2("mfe.msg.retry_reg");
		// The job is created only if none exists yet. Repeated failures therefore keep the
		// existing trigger and its backoff progress instead of restarting at 10 minutes.
		if (info == null) {

			ScheduleReminder task = new RegistrationBackoffTask();
			schManager.set2("mfe.msg.retry_reg", createRetryTrigger(), task);
		}
	}
	
	/**
	 * The arguments are 600000 ms to start, a multiplier of 2.17 and a cap of 86400000 ms. This
	 * gives roughly 10, 21.7 and 47.1 minutes for the first intervals.
	 */
	protected ExponentialBackoffTrigger createRetryTrigger(){
		// 10 min and retry increased every retry by 2.17 with max time of 1 day 
		return new ExponentialBackoffTrigger(10 * 60 * 1000, 2.17, 24 * 60 * 60 * 1000);
	}
	
	@Override
	public Registration register(Collection<MessagingChannel> channels) throws Exception {
		
		try {
		
			Registration result = delegate.register(channels);
			// if got here that means registration was successful 
			cancelRetry();
			// return result
			return result;
		
		} catch (Exception e) {

			// check if channels are still available
			if(isAnyAvailable(channels)){
				
				// The job is rescheduled only while a channel could still succeed. If no channel
				// is available, retrying cannot help, so the job is removed.
				scheduleRetry();
			}else{
				cancelRetry();
			}
			
			// rethrow
			throw e;
		}
	}

	@Override
	public void initialize(Collection<MessagingChannel> channes) {

		delegate.initialize(channes);
	}

	private static final class RegistrationBackoffTask implements ScheduleReminder {

		private static final long serialVersionUID = -2755086986453507515L;

		@Override
		public void remind(Context context, int type, ReminderCallback callback) {

			try {

				// Registration goes through the service lookup rather than a stored strategy. The
				// reminder holds no state beyond its class.
				MessagingService msgService = new MessagingDelegate(context);
				msgService.register2();

			} catch (Exception e) {
				// ignore
			}

			ScheduleManager schManager = new ScheduleManagerDelegate(context);
			ScheduleManager.ScheduleInfo sInfo = schManager.get2("mfe.msg.retry_reg");
			// A successful register2 has already deleted the job through cancelRetry, so the
			// backoff is applied only while the job is still pending.
			if (sInfo != null && sInfo.trigger instanceof ExponentialBackoffTrigger) {

				ExponentialBackoffTrigger retryTrig = (ExponentialBackoffTrigger) sInfo.trigger;
				retryTrig.backoff();
				if (LogFacade.isLoggable("RetryRegistrationStrategy", Log.DEBUG)) {

					LogFacade.debug("RetryRegistrationStrategy", "Retry interval is " + retryTrig.getInterval());
				}
			}

			// Because register2 exceptions are swallowed above, finish is reached on every pass.
			callback.finish();
		}
	}
}
