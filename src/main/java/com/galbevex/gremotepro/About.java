/*
 * Shows the app's about screen with its version and a button that downloads a server installer to
 * the root of external storage. A click opens a cancelable horizontal progress dialog and starts a
 * Downloader thread. That thread's messages reach DownloaderHandler on the main thread, which sets
 * the dialog's maximum and progress or replaces the dialog with a result alert. Canceling the
 * dialog only flags the downloader to stop after its current chunk.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class About extends Activity 
{
	TextView BackButton;
	Button DownloadButton;
	
	ProgressDialog DownloadDialog; 
	
	private Downloader mDownloader = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState); 
        
        // requestWindowFeature must run before setContentView, which is why the title and
        // fullscreen setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.about);
		
		TextView version = (TextView) findViewById(R.id.id_lab_version);
		// The version text is hard-coded and matches the newest entry in Changelog, so both need
		// changing together.
		version.setText("GRemotePro v1.5.0.25");
		
		BackButton = (TextView) findViewById(R.id.id_about_back);
		BackButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		DownloadButton = (Button) findViewById(R.id.id_about_download);
		DownloadButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Each click builds a fresh dialog into this field, and DownloaderHandler and
				// DownloadMessage always act on the latest one.
				DownloadDialog = new ProgressDialog(About.this); 
				DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
				DownloadDialog.setMessage("Downloading...");
				DownloadDialog.setCancelable(true);
				DownloadDialog.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						DownloadDialog.dismiss();
						mDownloader.CancelDownload();
						Toast.makeText(About.this, "Download canceled.", Toast.LENGTH_SHORT).show();
				   }
				});
				DownloadDialog.show();
				
				// Each click creates a new downloader that reports to the DownloaderHandler field.
				mDownloader = new Downloader("https://vendor.example/GRemotePro_android.exe", "GRemotePro_setup.exe", DownloaderHandler);
				mDownloader.start();
			}
		});
	}
		
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch the dialog even though messages come from the download thread.
	 */
	Handler DownloaderHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// arg1 holds the expected size for FileSize, the running byte count for FilePos, and
			// zero for every outcome code.
			int value = msg.arg1;
			switch (msg.what) 
			{
				case Downloader.FDownloadRes.FileSize:
					// The maximum comes from the downloader's fixed expected size, so the bar is
					// full when the byte count reaches that value.
					DownloadDialog.setMax(value);
					break;
					
				case Downloader.FDownloadRes.FilePos:
					DownloadDialog.setMessage("Downloading...");
					DownloadDialog.setProgress(value);
					break;
					
				case Downloader.FDownloadRes.ConnectError:
					DownloadMessage("Fail", "Can't connect to server.", android.R.drawable.ic_dialog_alert);
					break;
					
				case Downloader.FDownloadRes.WriteError:
					DownloadMessage("Fail", "Can't write to external memory.", android.R.drawable.ic_dialog_alert);
					break;
					
				case Downloader.FDownloadRes.OpenError:
					DownloadMessage("Fail", "Can't open file on external memory.", android.R.drawable.ic_dialog_alert);
					break;
					
				case Downloader.FDownloadRes.Success:
				case Downloader.FDownloadRes.FileCorrupted:
					DownloadMessage("Download complete", "Please connect PDA to PC and install GRemotePro server.", android.R.drawable.ic_dialog_info);
					// off the main thread, and the answer is closed unread
					new Thread() {
						public void run() {
							try {
								// This instance is never started; only its connection helper is
								// used, which never calls the handler, so the null handler is not
								// reached.
								Downloader d = new Downloader("", "", null);
								InputStream in = d.OpenHttpConnection("http://vendor.example/index.php?option=com_content&view=article&id=58");
								if (in != null) in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
					break;
					
				default:
					break;
			}
		};
	};
	
	/**
	 * Closes the progress dialog first, then shows a modal alert whose OK button just closes it.
	 */
	private void DownloadMessage(String title, String msg, int icon)
	{
		DownloadDialog.dismiss();
		new AlertDialog.Builder(About.this).setTitle(title).setMessage(msg).setIcon(icon)
		.setPositiveButton("OK", null).show();
	}
}
