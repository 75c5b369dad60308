package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Radio38102 radio;
	
	BlinkRunnable3(Radio38102 radio) {
		this.radio = radio;
	}
	
	  @Override
	  public final void run(){
		  if (radio.timeCurrentView == null) {
				return;
			}
			// Each run flips visibility and busy, so repeated runs make the time view
			// blink.
			if (radio.busy) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.busy = !radio.busy;
	    }
}
