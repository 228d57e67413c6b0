/*
 * Copies text to the system clipboard by starting a worker thread that posts the write back
 * through a Handler, so the clipboard call runs on the handler's thread.
 */
package com.norlanex.senkiImperial;

import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;

public class ClipBoardController {
	private Context context = null;
	/**
	 * Bound to the constructing thread's Looper; constructing on a thread without a Looper throws.
	 */
	private final Handler handler= new Handler();
	
	public ClipBoardController(Context context) {
		this.context = context;
	}
	
	public void CopyClipboard(final String text){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run(){
						try {
							ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(text);
						} catch(Exception e) {
							System.out.println(e);
						}
					}
				});
				
			}
		}).start();
		
	}
}
