/*
 * Installs a sample pack from the app's bundled assets onto external storage. onCreate checks the
 * storage state and free space, builds the screen and lists the asset folders under "raw". Either
 * go button calls DoWork, which creates the folder tree under /sdcard/electrum and starts
 * RunThread running CopyDirs. CopyDirs walks each asset folder and calls CopyFiles; when
 * IsNewVersion is set, CopyFiles writes each asset out, decodes it to a .wav with VorbisDecoder
 * and deletes the written copy. The worker shares WasError, ErrMessage and IsNewVersion with the
 * UI thread and posts Runnables to PostHandler for progress and messages; Cancel and Quit set
 * WasError, which stops the loops between files.
 */
package valvaVik.PakAtmosphere;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.badlogic.gdx.audio.io.VorbisDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class valvaVik_2 extends Activity {
	Button cancelbutton;
	TextView display;
	Button gobutton;
	Button quitbutton;
	Button deletebutton;
	Button go2button;
	ProgressBar folderprogress;
	ProgressBar fileprogress;
	ListView filelist;

	Handler PostHandler;

	String PACK_NAME = "valvaVik";

	/**
	 * Set by the UI thread (Cancel, Quit) and by the worker, and read by the copy loops before
	 * each folder and file; volatile so the worker sees a cancel made on another thread.
	 */
	volatile boolean WasError = false;
	String ErrMessage = "";
	/**
	 * True for the go button and false for go2; when false, no pack folders are created and
	 * CopyFiles reads each asset but writes and decodes nothing.
	 */
	boolean IsNewVersion = true;

	/**
	 * foldercount and filecount change only inside Runnables posted to PostHandler; filemaxcount
	 * is set by the worker in CopyFiles and copied into the file bar's max by resetfileprogress.
	 */
	int foldercount = 0;
	int filecount = 0;
	int filemaxcount = 1;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hassdcard = false;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			hassdcard = true;
		}
		if (!hassdcard)
		{
			Globals.ShowErrorMessage(this, "Sorry, but you need an sdcard installed to install this pak!");
			this.finish();
		}
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_NOFS))
		{
			Globals.ShowErrorMessage(this, "Sorry, your SDCARD is not formatted properly! Please format it!");
			this.finish();
		}
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			Globals.ShowErrorMessage(this, "Sorry, your SDCARD not writeable for some reason, it's read only!");
			this.finish();
		}	
		// finish() doesn't end onCreate, and StatFs can throw without a card
		if (!hassdcard)
		{
			return;
		}
		
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both values are cast to long before multiplying so large cards don't overflow int; e.g.
		// 4096 × 200,000 = 819,200,000 bytes / 1,048,576 = 781 MB, which passes the 600 check.
		long Freespace=((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024L * 1024L);
		// if there is less than 600 meg, cancel
		if (Freespace < 600)
		{
			Globals.ShowErrorMessage(this,"Sorry, you do not have enough free space on your SDCARD. You need at least 600Meg");
			this.finish();
		}


		
		setContentView(R.layout.main);
		gobutton = findViewById(R.id.gobutton);
		gobutton.setOnClickListener(btnOkClick); 
		deletebutton = findViewById(R.id.deletebutton);
		deletebutton.setOnClickListener(btnDeleteClick);
		go2button = findViewById(R.id.go2button);
		go2button.setOnClickListener(btnOk2Click);

		display = findViewById(R.id.displaytext);
		cancelbutton = findViewById(R.id.stopbutton);
		cancelbutton.setOnClickListener(btnCancelClick);

		PostHandler = new Handler();

		quitbutton = findViewById(R.id.quitbutton);
		quitbutton.setOnClickListener(quitClick);

		filelist = findViewById(R.id.samplelist);
		filelist.setFocusable(true);
		filelist.setFocusableInTouchMode(true);
		filelist.setItemsCanFocus(true);
		
		folderprogress = findViewById(R.id.folderprogress);
		fileprogress = findViewById(R.id.sampleprogress);
		am = this.getAssets();
        String[] assetlist = null;
        try
        {
            // display list of directories
            assetlist = am.list("raw");
            // Each entry directly under "raw" is shown as one row and later handled by CopyDirs as
            // one folder; if listing throws, assetlist stays null and both the list and the folder
            // bar are left unset.
            ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this,R.layout.file_row, assetlist);
            filelist.setAdapter(folderAdapter);
       } catch (Exception e) {}
       if(assetlist != null)
       {
    	   if(assetlist.length > 0)
    	   {
			   folderprogress.setMax(assetlist.length);
			   folderprogress.setProgress(0);
			}
        }
	    fileprogress.setProgress(0);
	   return;
	}

	AssetManager am;

	/**
	 * Posted from the worker so the dialog is shown on the UI thread; ErrMessage is read when this
	 * runs, so it shows the latest message set.
	 */
	Runnable ShowMsg = new Runnable()
	{
		public void run() {
			Globals.ShowErrorMessage(valvaVik_2.this,"Error importing sample sounds: "+ErrMessage);
		}
	};

	Runnable DoneMsg = new Runnable()
	{
		public void run() {
			display.setText("Importing Completed!");
		}
	};

	/**
	 * Only sets the flag, so the worker stops at its next check, after the file it is decoding is
	 * finished.
	 */
	private View.OnClickListener btnCancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			WasError = true;
		}
	};

	/**
	 * WasError is set before finish so a running copy thread stops at its next check.
	 */
	private View.OnClickListener quitClick = new View.OnClickListener() {
		public void onClick(View v) {
			WasError = true;
			finish();
		}
	};
	
	private View.OnClickListener btnOk2Click = new View.OnClickListener() {
		public void onClick(View v) {
			// Ignored while a copy thread still runs, so that two never write the same files.
			if ((RunThread != null) && RunThread.isAlive()) { return; }
			IsNewVersion = false;
			fileprogress.setProgress(0);
			DoWork();
		}
	};

    /**
     * Deletes the pack folder and everything in it through DoDelete on the UI thread, then posts
     * DoneMsg, so this also shows "Importing Completed!".
     */
    private View.OnClickListener btnDeleteClick = new View.OnClickListener() {
        public void onClick(View v) {
			if(new File("/sdcard/electrum/samples/" + PACK_NAME).exists()) {
	            DoDelete(new File("/sdcard/electrum/samples/" + PACK_NAME));
			}
			PostHandler.post(DoneMsg);
		}
    };

	private View.OnClickListener btnOkClick = new View.OnClickListener() {
		public void onClick(View v) {
			if ((RunThread != null) && RunThread.isAlive()) { return; }
			IsNewVersion = true;
			DoWork();
		}
	};

    /**
     * WasError is cleared so an earlier cancel or error doesn't stop the new run at once; each
     * folder level is created in turn because mkdir makes only one level. This catch covers folder
     * setup and starting the thread, since copy errors are caught on the worker.
     */
    private void DoWork()
	{
	    WasError = false;
	    foldercount = 0;
		// check for directories
		try
		{
			if(new File("/sdcard/electrum").exists() == false)
			{
				new File("/sdcard/electrum").mkdir();
			}
			if(new File("/sdcard/electrum/exported").exists() == false)
			{
				new File("/sdcard/electrum/exported").mkdir();
			}
			if(new File("/sdcard/electrum/samples").exists() == false)
			{
				new File("/sdcard/electrum/samples").mkdir();
			}
			if((IsNewVersion)&& (new File("/sdcard/electrum/samples/" + PACK_NAME).exists() == false))
			{
				new File("/sdcard/electrum/samples/" + PACK_NAME).mkdir();
			}
			CopyAll();	
		} 
		catch (Exception e)
		{
			Globals.ShowErrorMessage(this,"Error importing sample sounds: "+e.getMessage());
			PostHandler.post(DoneMsg);
		}
	}

	/**
	 * Depth-first: each subfolder is emptied by recursion before the final delete, because
	 * File.delete fails on a non-empty directory. Only the result of deleting path itself is
	 * returned.
	 */
	private boolean DoDelete(File path)
	{
		if(path.exists())
		{
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++)
			{
				if(files[i].isDirectory() == true)
				{
					DoDelete(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		return(path.delete());
	}
	
	private void CopyFiles(String dir)
	{		
		String [] filelist;
		try
		{
			 filelist = am.list("raw/" + dir);
			/* Create empty ".nomedia" file in this folder to stop Android
			 * from scanning these folders. Has to be done this way due to
			 * the Android design for handling media on SDCards.
			 */
			File outfile1 = new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir, ".nomedia");
			outfile1.createNewFile();
			FileOutputStream fo1 = new FileOutputStream(outfile1);
			fo1.write(1);
			fo1.close();
			// The Handler runs posts in order, so resetfileprogress sets this folder's max and
			// zeroes the count before any of this folder's postfileprogress posts run.
			filemaxcount = filelist.length;
			PostHandler.post(resetfileprogress);

			for(int count=0; count<filelist.length; count++)
			{
				if(this.WasError) 
				{
					break;
				}
				String currfile = filelist[count];

         		// The length from the asset's descriptor sizes a buffer for the whole file, which
         		// is read in one call and held in memory.
         		AssetFileDescriptor af = am.openFd("raw/"+ dir + "/" + currfile);
         		long filesize = af.getLength();
         		af.close();
         		InputStream  is = am.open("raw/"+ dir + "/" + currfile,AssetManager.ACCESS_RANDOM);
         		byte []tempdata = new byte[(int)filesize];
         		is.read(tempdata);
         		is.close();			

				if(this.IsNewVersion)
				{
         			// The asset is written under its own name only as the decoder's input and is
         			// deleted after decoding, leaving only the .wav.
         			File outfile = new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir, currfile);
         			outfile.createNewFile();
         			FileOutputStream fo = new FileOutputStream(outfile);
         			fo.write(tempdata);
         			fo.close();
					String outfilename = "/sdcard/electrum/samples/" + PACK_NAME + "/" + dir + "/" + currfile + ".wav";
					// E.g. "kick.ogg" gives ".../kick.ogg.wav", and removing ".ogg" leaves
					// ".../kick.wav"; replace removes every ".ogg" in the full path.
					outfilename = outfilename.replace(".ogg","");
					VorbisDecoder decoder = new VorbisDecoder("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir + "/" + currfile,outfilename);
					final short[] samples = new short[2048];
					// The output header is written before decoding and closed after it; the loop
					// ends once readSamples returns 0 or less, and the samples array is not read
					// here.
					decoder.createOutputHeader();			
					// decode the whole file into the wav output
					while (decoder.readSamples(samples) > 0) {	
					}
					decoder.closeOutputHeader();
					decoder.dispose();
					new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir, currfile).delete();
					PostHandler.post(postfileprogress);
				}
			}
		}
		catch (Exception e)
		{
			// WasError makes CopyDirs stop before the next folder; DoneMsg is posted here and
			// again when CopyDirs leaves its loop.
			WasError = true;
			ErrMessage = e.getMessage();
			PostHandler.post(ShowMsg);
			PostHandler.post(DoneMsg);
		}
	}

    Runnable postdirprogress = new Runnable() {
        public void run() {
             foldercount++;
             folderprogress.setProgress(foldercount);
        }
    };

	Runnable postfileprogress = new Runnable() {
		public void run() {
			filecount++;
			fileprogress.setProgress(filecount);
		}
	};

	Runnable resetfileprogress = new Runnable() {
		public void run() {
			filecount=0;
			fileprogress.setProgress(0);
			fileprogress.setMax(filemaxcount);
		}
	};
	
	/**
	 * Runs on RunThread; postdirprogress is posted before the WasError check, so the folder bar
	 * also counts the folder at which a stop is seen.
	 */
	Runnable CopyDirs = new Runnable()
	{
		public void run() {
			try
			{
				// copy directories
		           String[] filelist = am.list("raw");
		           for(int count=0; count<filelist.length; count++)
		           {
						PostHandler.post(postdirprogress);
						if(WasError)
						{
							break;
						}
					   String tempdir = filelist[count];
					   if((IsNewVersion) && (new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + tempdir).exists() == false))
					   {
						   new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + tempdir).mkdir();
					   }
					   CopyFiles(tempdir);
					}
					PostHandler.post(DoneMsg);

			}
			catch (Exception e)
			{
				WasError = true;
				ErrMessage = e.getMessage();
				PostHandler.post(ShowMsg);
				PostHandler.post(DoneMsg);

			}
		}
	};
	
	Thread RunThread;

	/**
	 * Runs on the UI thread from DoWork; RunThread is kept so both go buttons ignore clicks while
	 * it is alive.
	 */
	private void CopyAll()
	{
		   display.setText("Importing....");
	       RunThread = new Thread(CopyDirs);
	       RunThread.start();
	}
	
}
