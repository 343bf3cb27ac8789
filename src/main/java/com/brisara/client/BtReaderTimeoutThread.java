package com.brisara.client;

final class BtReaderTimeoutThread extends Thread {

	private BtReaderClient sc;
	BtReaderTimeoutThread(BtReaderClient sc) {
		this.sc = sc;
	}

	@Override
	public final void run() {
		
		sc.heartbeatCounter = 0;
		while (sc.running) {
			try {
				sleep(100);				
	
				sc.heartbeatCounter++;
				if (sc.heartbeatCounter > 5) {
					sc.heartbeatCounter = 0;
				} 
				sc.btService.rcvTimeHandle();						
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
