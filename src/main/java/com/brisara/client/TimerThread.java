/*
 * Ticks the client every 100 ms while client.running holds: heartbeatCounter cycles 0 to 5 and
 * btService.rcvTimeHandle runs each tick; clearing running ends the thread.
 */
package com.brisara.client;

final class TimerThread extends Thread
{
    private BtReaderClient client;
    
	TimerThread(BtReaderClient client) {
		this.client = client;
	}
		@Override
		public final void run()
		{
			client.heartbeatCounter = 0;
			while (client.running)
				try {
					sleep(100L);
					
					client.heartbeatCounter++;
					if (client.heartbeatCounter > 5){
						client.heartbeatCounter = 0;
					}
					
					client.btService.rcvTimeHandle();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
}
