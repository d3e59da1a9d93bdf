/*
 * Uploads the files that FM has queued to the current volume and shows their progress in a list
 * and in one notification per file. onCreate resets FM's exit flags, builds the list adapter, then
 * starts a single upload task whose listener drives everything else. The progress, error and
 * cancel paths all remove entries from the shared pending list mPaths. List refreshes go through
 * UpdateHandler. The page finishes, setting FM's finished flag, when the progress path or an error
 * (not a cancel) leaves the list empty.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.IAdapterEvent;
import com.drarano.srd1.app.shareport.adapter.UploadContentAdapter;
import com.drarano.srd1.app.shareport.adapter.UploadDataDelegate;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.util.ArrayList;
import java.util.List;

public class UploadContentPage extends FlowPage 
	implements UploadDataDelegate, IAdapterEvent {
	
	/**
	 * Files still pending. An entry is removed when it reaches 100%, fails or is cancelled.
	 */
	List<DrwsFilePath> mPaths = null;
	
	Handler mHandler = new Handler();
	/**
	 * Static, so the current file, id and percentage persist across instances of the page;
	 * showList and getProgress read them.
	 */
	static DrwsFilePath mCurrentFile = null;
	static int mCurrentId = 0;
	static int mProgs = 0;
	
	NotificationCompat.Builder mBuilder;
	final int id_update = 1;
	UpdateHandler handler = new UpdateHandler();
	
	/**
	 * setData only stores the latest values, and the empty message applies whatever is stored when
	 * it is handled. Several updates sent before that are therefore merged into the last one.
	 * Created as a field with no Looper argument, it handles messages on the thread that builds
	 * the Activity.
	 */
	class UpdateHandler extends Handler {
		
		int id;
		int prog;
		List<DrwsFilePath> paths;
		
		public void setData(int id, int prog, List<DrwsFilePath> paths) {
			this.id = id;
			this.prog = prog;
			this.paths = paths;
		}
		
		public void handleMessage(Message msg) {
			if(msg.what == id_update) {
				mUploadContentAdapter.setCurrentId(id);
				mUploadContentAdapter.setProgress(prog);
				mUploadContentAdapter.updateFilePath(paths);
				mUploadContentAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Tapping the notification reopens this page. The one builder is reused for every notify call,
	 * and each call uses the file id as the notification id, so each file keeps its own entry.
	 */
	public void setupNotification(Context ctx) {
		Intent intent = new Intent(ctx, UploadContentPage.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);	

        mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ctx.getResources();
        String notiContent = this.getResources().getString(R.string.upload_file);
        String notiTitle = this.getResources().getString(R.string.uploads);
       
        mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder
        	.setContentTitle(notiTitle)
        	.setContentText(notiContent)
        	.setSmallIcon(R.drawable.mydlinkicon)
        	.setOngoing(false)
        	.setAutoCancel(true)
        	.setWhen(System.currentTimeMillis())        	
        	.setContentIntent(pendingIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The three FM flags record how this page ended (home, all files done, or back), so they
		// are cleared on every creation.
		FM.setUploadContentHome(false);
		FM.setUploadFilesFinish(false);
		FM.setUploadContentBack(false);
		
		mPaths = FM.getFileUpload();
		
		setupNotification(this.getApplicationContext());
		
		mThis =this;
		// showList runs before startUpload so the adapter exists before any callback asks for a
		// list refresh.
		showList(false);
		
		startUpload();
	}
	
	void startUpload() {
        
        mDrwsUpload = mDrws.uploadFile(FM.getCurrentVolid(), mPaths, new IDrwsListener() {
        	@Override
        	public void error(final int id, final String error) {
        		runOnUiThread(new Runnable(){
	    			@Override
	    			public void run() {	    				
	    				// Other errors are shown and drop the failed file; "cancel" drops the cancelled file.
	    				if(!error.equals("cancel")) {
	    					// A cancel is followed by an error of the same id, whose file is already gone.
	    					if(!removePath(id))
	    						return;
	    					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
	    					mBuilder.setContentText(error).setProgress(0, 0, false);
	    					mNotifyManager.notify(id, mBuilder.build());
	    					updateListView(mCurrentId, mProgs, mPaths);
	    					// When the failed file was the last pending one, the page ends with
	    					// the finished flag set. The cancel branch below does not finish the
	    					// page.
	    					if(mPaths.size() == 0) {
	    						FM.setUploadFilesFinish(true);
	    						finish();
	    					}
	    				} else {
	    					String uploadCanceled = getApplicationContext().getResources().getString(R.string.uploadCanceled);
	    					Toast.makeText(getApplicationContext(), uploadCanceled, Toast.LENGTH_LONG).show();
			    			
					    	mBuilder.setContentText(getResources().getString(R.string.uploadCanceled)).setProgress(0, 0, false);
	          			    mNotifyManager.notify(id, mBuilder.build());
	    					removePath(id);
	    					updateListView(mCurrentId, mProgs, mPaths);
	    				}	    				
	    			}    			
        		});    			
        	}
        	
        	@Override
        	public void progress(final int id, final int progs) {
    			Log.i("tag", "id=" + id + " uploadFile.progress=" + progs);				
				
				// Finds the pending entry with the reported id and makes it the current file for
				// the notification title.
				int i = 0;
				for(DrwsFilePath item: mPaths) {
					if(item.getID() == id) {
						mCurrentFile = mPaths.get(i);
						break;
					}
					i++;
				}
    			
				mCurrentId = id;
				if(mCurrentFile != null) {
					mProgs = progs;
					mBuilder
	        		.setProgress(100, progs, false)
	        		.setContentTitle(mCurrentFile.getFileName())
	        		.setContentText(getResources().getString(R.string.uploading));	          		    
        		    mNotifyManager.notify(id, mBuilder.build());

	        		// When the file is fully uploaded, updates the notification
				    if(progs == 100) {
	          			mBuilder.setContentText(getResources().getString(R.string.uploadComplete)).setProgress(0, 0, false);
	        		    mNotifyManager.notify(id, mBuilder.build());
	        		    if(mCurrentFile != null) {
	        		    	mPaths.remove(mCurrentFile);
	        		    }
				    }
				            
				    updateListView(mCurrentId, mProgs, mPaths);
				}

        		if(mPaths.size() == 0) {
        			FM.setUploadFilesFinish(true);        			
        			finish();
        		}        		
        	}
        	
        	@Override
        	public void taskCompleted(long id, String remotePath, String localPath) {
        		Log.i("tag", "id=" + id + " uploadFile.remotePath=" + remotePath);			
        	}
       
        });		
        // The running task, so that a disconnect (FlowPage, Main) cancels this upload too.
        FM.setDrwsUpload(mDrwsUpload);
	}
	
	void updateListView(final int id, final int prog, List<DrwsFilePath> paths) {
	      //refresh the list view
		handler.setData(id, prog, paths);
		handler.sendEmptyMessage(id_update);
	}
	
	/**
	 * Removes the first entry with this id. It returns false when none is found, which the error
	 * path uses to ignore a second report for a file that is already gone.
	 */
	private boolean removePath(int id) {
		for(int i = 0; i < mPaths.size(); i++) {
			if(mPaths.get(i).getID() == id) {
				mPaths.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds one name-and-size row per pending file, in the same order as the paths.
	 */
	List<DrwsFileInfo> listUploadFiles(List<DrwsFilePath> paths) {
		List<DrwsFileInfo> list = new ArrayList<DrwsFileInfo>();
		DrwsFileInfo fInfo = null;
		for(DrwsFilePath files: paths) {
			fInfo = new DrwsFileInfo();
			fInfo.setName(files.getFileName());
			fInfo.setSize(files.getSize());
			list.add(fInfo);
		}
		
		return list;
	}

	/**
	 * Registers this page both for adapter events and as the upload delegate, so the adapter's
	 * cancel action reaches doCancel.
	 */
	@Override
	protected void showList(boolean loop) {
		mFileInfos = listUploadFiles(mPaths);
		mUploadContentAdapter = new UploadContentAdapter(mContext, mFileInfos);
		mUploadContentAdapter.regAdapterNotify(this);
		mUploadContentAdapter.setTransferDelegate(this);
		mUploadContentAdapter.setCurrentId(mCurrentId);
		mUploadContentAdapter.updateFilePath(mPaths);
	
    	sendMsg(9);
	}

	void doOpenFile(String path, String name) {
	
	}
	
	protected boolean showMusicPanel() {
		return false;
	}
	
    protected boolean showImgEdit() {
		return false;
	}

    protected boolean showBtnPlay() {
		return false;
	}
    
    protected boolean showBtnSave() {
		return false;
	}

	/**
	 * The last percentage received by the progress callback.
	 */
	@Override
	public int getProgress() {
		return mProgs;
	}	
	
	protected List<DrwsFilePath> getUploadPath() {
		return mPaths;
	}
	
	@Override
	public void doCancel(final int fileId) {
		/**
		 * Cancel the uploading of the file being specified by id
		 */
		Log.i("tag", "UploadContentPage.doCancel:" + fileId);
		// The entry is removed and the loop stops at once, so the for-each iterator never advances
		// over the changed list. The later "cancel" error for this id finds nothing left to
		// remove. Any exception is logged and dropped.
		try {
			int i = 0;
			for(DrwsFilePath item: mPaths) {
				if(item.getID() == fileId) {
					DrwsFilePath target = mPaths.get(i);
					if(target != null) {
						int id = target.getID();
						mDrwsUpload.setCancel(id);					
						mPaths.remove(target);
					}			
					break;
				}
				i++;
			}				    
		} catch(Exception e) {
			Log.i("tag", "UploadContentPage.doCancel err:" + e.getMessage());
		}
	}

	public void onClick(View v) {
		
		int viewId = v.getId();
		
		// Home sets its FM flag and closes the page; every other view is handled by FlowPage.
		if(viewId == R.id.imgHome) {
			FM.setUploadContentHome(true);
			Log.i("tag", "onClick home in UploadContentPage");	
			finish();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Sets the back flag and finishes directly, without the default back handling.
	 */
	@Override
	public void onBackPressed() {
		FM.setUploadContentBack(true);
		Log.i("tag", "onClick back in UploadContentPage");	
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
