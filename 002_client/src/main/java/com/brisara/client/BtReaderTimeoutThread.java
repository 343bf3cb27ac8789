package com.brisara.client;

final class BtReaderTimeoutThread extends Thread {

	private BtReaderClient sc;
	BtReaderTimeoutThread(BtReaderClient sc) {
		this.sc = sc;
	}

	@Override
	public final void run() {
		
		sc.timeCount = 0;
		while (sc.isRunning) {
			try {
				sleep(100);				
	
				sc.timeCount++;
				if (sc.timeCount > 5) {
					sc.timeCount = 0;
				} 
				sc.btUtil.rcvTimeHandle();						
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
