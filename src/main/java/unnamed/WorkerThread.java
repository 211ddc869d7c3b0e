/*
 * Base thread that runs a subclass's doWork. Unless cancelled, it then posts message 1 to a
 * Handler that calls onFinished on the looper of the thread that built the worker.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class WorkerThread extends Thread {

	private volatile boolean cancelled = false;
	private Context context;

	public WorkerThread(Context context) {
		super();
		this.context = context;
		cancelled = false;
	}

	/**
	 * Created during construction, so the building thread needs a Looper, such as the main thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int message1 = bundle.getInt("message1");
			if (message1 == 1) {
				onFinished();
			}
		}
	};

	protected void onFinished() {}

	/**
	 * The interrupt helps only if doWork checks for it, but a cancel during doWork still stops
	 * onFinished.
	 */
	public void cancel() {
		cancelled = true;
		this.interrupt();
	}
    
    protected abstract void doWork();

	/**
	 * Send message to inform the ui that this task is finish its work
	 * 
	 * @param msg
	 */
	public void sendMessage(final int msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void run() {
		// No Runnable was passed to Thread, so this does nothing.
		super.run();
		if (!cancelled) {
			doWork();
			if (!cancelled && context != null) {
				sendMessage(1);
			}
		}
	}

}
