/*
 * While client.running is true, calls client.btService.rcvTimeHandle about every 100 ms, cycling
 * client.heartbeatCounter through 1–5 and back to 0.
 */
package com.brisara.client;

final class BtReaderTimeoutThread extends Thread {

	private BtReaderClient client;
	BtReaderTimeoutThread(BtReaderClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		
		client.heartbeatCounter = 0;
		while (client.running) {
			try {
				sleep(100);				
	
				client.heartbeatCounter++;
				if (client.heartbeatCounter > 5) {
					client.heartbeatCounter = 0;
				} 
				client.btService.rcvTimeHandle();						
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
