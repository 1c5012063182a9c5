/*
 * Keeps the user's online status up to date on the server. While the service runs, a background
 * thread triggers an "online" report every 15 seconds, and stopping the service sends "offline".
 * The thread only wakes the handler, which reads the shared online field and sends it with the
 * user ID taken from the start intent.
 */
package rs.vallerel.orionring2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.models.UserDetail;

public class UpdateLastSeenService extends Service
{
    private int online=1;
	private Thread mLastSeenUpdate;
    private UserDetail myDetail;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null)
        {
            // A later start replaces myDetail, so the reports that follow use the new user while
            // the existing thread keeps running.
            myDetail = intent.getParcelableExtra("friend_detail");

            setUpLastSeenThread();

            online=1;

            return START_STICKY;

        }else
        {
            return super.onStartCommand(intent, flags, startId);
        }


    }


    private void setUpLastSeenThread()
	{
		if(mLastSeenUpdate!=null)
		{
			return;
		}
		
		// reports "online" every 15 seconds until interrupted, then reports "offline"
		mLastSeenUpdate=new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				do{
					// handleMessage reads online when it runs, not when this message was sent.
					mHandler.sendEmptyMessage(0);
					
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						// An interrupt, sent from onDestroy, ends the loop after this pass, and
						// one final "offline" message follows.
						online=0;
					}
					
				}while(online==1);
				
				online=0;
				mHandler.sendEmptyMessage(0);
				
			}
		});
		
		mLastSeenUpdate.start();
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			setLastSeen(online);
		}
	};  
	
	private void setLastSeen(int status)
	{
		AHttpRequest aRequest=new AHttpRequest();
		aRequest.setLastSeen(""+myDetail.getUserId(), ""+status);
	}
	
	@Override
	public void onDestroy()
	{	
		// After a sticky restart with a null intent no thread was started and no user is known.
		if(mLastSeenUpdate==null)
		{
			super.onDestroy();
			return;
		}
		mLastSeenUpdate.interrupt();
		// Pending messages are dropped and offline is sent directly, so the last report does not
		// wait on the interrupted thread.
		mHandler.removeCallbacksAndMessages(null);
		mLastSeenUpdate=null;
		setLastSeen(0);
		super.onDestroy();
	}
	
}
