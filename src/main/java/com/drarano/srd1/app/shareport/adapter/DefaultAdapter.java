/*
 * Feeds a file list to list rows that show a type icon, the name, a size-and-date line, a favorite
 * button and, in edit mode, a check box. Checked rows are tracked by position in mMapCheckBox,
 * with a running count in mChkCount. Both are changed only through onCheckedChanged, which reports
 * each change to the registered IAdapterEvent. The favorite button goes through onClick, which
 * marks a non-favorite file's path as downloading and tells the listener. getView then animates
 * that button until the file is a favorite, at which point it drops the mark.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;

import java.util.HashMap;
import java.util.List;

public class DefaultAdapter extends BaseAdapter implements OnCheckedChangeListener , OnClickListener
{
	protected Context mContext=null;
	protected LayoutInflater mInflater;
    protected List<DrwsFileInfo> mInfos = null;
    
    boolean mEditMode  = false;
    boolean mMultiSel  = false;
    boolean mFavoriteMode = false;
    /**
     * True while at least one box is recorded as checked; mMultiSel is true while more than one
     * is.
     */
    boolean mSelected  = false;
    boolean mRenameMode = false;
    /**
     * Number of positions recorded as checked, kept in step with mMapCheckBox by onCheckedChanged.
     */
    int     mChkCount = 0;
    int     mRenamePos = 0;
    FavCtrl mFavCtrl;
    IAdapterEvent mAdapterEvent = null;
    
    /**
     * Raw map from an Integer row position to a Boolean checked state; a missing entry counts as
     * unchecked.
     */
    HashMap      mMapCheckBox     = null;
    /**
     * Maps a file path to true while the favorite button for that path shows the download
     * animation.
     */
    HashMap<String, Boolean> mMapDownloading = null;
    
     /**
      * Row child views cached in the row's tag. Only the views and mPos are filled here, and mPos
      * keeps the position the row was first built for, not its current one.
      */
     class DataHolder {
    	 
        public TextView mFileName;
        public TextView mInfo;
        public ImageButton mImgBtn;
        public CheckBox mChkBox;
        public FavCtrl  mFavCtrl;
        public int mPos;
        public ImageView mImg;
        public boolean mIsChecked;
        public boolean mIsFinish;
        public boolean mIsDownloading;
        public ProgressBar mPrgs;
        public EditText mEditRename;
        public Button   mCancel;
    }
     
     public DefaultAdapter(Context context, List<DrwsFileInfo> lstFile)
     {
    	 mContext  = context;
         mInfos    = lstFile;
         mInflater = LayoutInflater.from(context);
         
         mMapCheckBox = new HashMap();
         // The downloading map is taken from the FavCtrl returned by FM; onClick and getView read
         // and write it.
         mFavCtrl = FM.getFavCtrl(context);
         mMapDownloading = mFavCtrl.getmMapDownloading();
     }
     
     public FavCtrl getFavCtrl()
     {
    	 return mFavCtrl;
     }
     
     /**
      * Clearing the checks and the count is needed because the map is keyed by position, which
      * means nothing for a new list. The IAdapterEvent is not told of this reset.
      */
     public void updateData(List<DrwsFileInfo> lstFile)
     {
     	mInfos = lstFile;
     	mChkCount = 0;
     	mMapCheckBox.clear();
     	notifyDataSetChanged();
     }
         
     /**
      * The redraw is needed because only getView swaps the favorite button for the check box.
      */
     public void setEditMode(boolean enable)
     {
    	 mEditMode = enable;
    	 Log.i("tag", "EditMode="+mEditMode);
    	 notifyDataSetChanged();
    	 
     }
     
     /**
      * Unlike the other setters this one does not redraw, so the new mode shows only after the
      * next notifyDataSetChanged.
      */
     public void setFavoriteMode(boolean enable)
     {
    	 mFavoriteMode = enable;
     }
     
     public void regAdapterNotify(IAdapterEvent notify)
     {
    	 mAdapterEvent = notify;
     }
     
     public void setRenamePos(int pos)
     {
    	 mRenamePos = pos;
    	 mRenameMode = true;
    	 notifyDataSetChanged();
     }
     
     public boolean isRenameMode()
     {
    	 return mRenameMode;
     }
     
     public void setRenameMode(boolean enable)
     {
    	 mRenameMode = enable;
    	 notifyDataSetChanged();
     }
     
     @Override
	public int getCount() {

		if ( mInfos != null && mInfos.size() > 0 )
     	{
     		return mInfos.size();
     	}
		
		// With no data, 30 placeholder rows are reported and getView hides all their views, so 30
		// blank rows appear.
		return 30;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	 
   
    
    /**
     * Binds one row. First the check box and button visibility are set from the modes. Then, only
     * if data exists, the icon, the text and the favorite button state are set.
     */
    @Override
	public View getView(int pos, View v, ViewGroup parent) {
		DataHolder data=null;
	
		if ( v == null )
		{
			data = new DataHolder();			
			v = mInflater.inflate(R.layout.fileitem,null);
			data.mImg = (ImageView)v.findViewById(R.id.image1);
			data.mInfo = (TextView)v.findViewById(R.id.txtInfo);
			data.mFileName  = (TextView )v.findViewById(R.id.txtName);
			data.mImgBtn    = (ImageButton)v.findViewById(R.id.imgFavor);
			data.mPos       = pos;
			data.mChkBox    = (CheckBox)v.findViewById(R.id.checkBox);
			data.mChkBox.setOnCheckedChangeListener(this);
			v.setTag(data);
		}
		else
			data = (DataHolder)v.getTag();
		
		// The box's tag carries the current position, which onCheckedChanged reads. It is reset on
		// every bind because recycled rows move between positions.
		data.mChkBox.setTag(pos);
		Boolean chkPos = false;
		
		if (mEditMode)
		{
			data.mImgBtn.setVisibility(View.INVISIBLE);
			data.mChkBox.setVisibility(View.VISIBLE);
			
			if ( mMapCheckBox != null )
			{
				// Setting the box from the map fires onCheckedChanged with the listener attached.
				// That handler returns early whenever the new state equals the recorded one, so
				// binding does not change the count.
				chkPos = (Boolean) mMapCheckBox.get(pos);
				Log.i("tag", "pos="+pos+"checked="+chkPos);
				
				if ( chkPos != null && chkPos == true )
				{
					data.mChkBox.setChecked(true);
				}
				else
				{
					data.mChkBox.setChecked(false);
				}
			}	
		}
		else
		{
			data.mChkBox.setVisibility(View.GONE);
			data.mImgBtn.setVisibility(View.VISIBLE);
			// The hidden box is unchecked without the listener, so the icons below show no
			// selection and the check map keeps the choices for the next edit mode.
			data.mChkBox.setOnCheckedChangeListener(null);
			data.mChkBox.setChecked(false);
			data.mChkBox.setOnCheckedChangeListener(this);
		}
		
		// This runs after the edit-mode branch, which would otherwise leave the button visible
		// outside edit mode.
		if ( mFavoriteMode )
		{
			data.mImgBtn.setVisibility(View.INVISIBLE);			
		}
		
		Bitmap bitmap  = null;	
		Boolean download = false;
		
		if ( mInfos == null || mInfos.size() == 0)
		{
			data.mImgBtn.setVisibility(View.INVISIBLE);
			data.mImg.setVisibility(View.INVISIBLE);
			data.mInfo.setVisibility(View.INVISIBLE);
			data.mFileName.setVisibility(View.INVISIBLE);
			data.mChkBox.setVisibility(View.INVISIBLE);
		}
		else
		{
		String date = mInfos.get(pos).getDate();
		// The date string is read as seconds and multiplied by 1000 into milliseconds; for example
		// "60" becomes 60000, one minute after the epoch. A non-numeric string makes the Long
		// constructor throw NumberFormatException.
		String dateTime = DateFormat.format("dd/MM/yyyy hh:mm:ssaa", new Long(date).longValue() * 1000).toString();		
		String size = CommonFun.getFileSize(mInfos.get(pos).getSize());
		String fileName = mInfos.get(pos).getName();
		String fileType = CommonFun.getFileType(fileName);
		String info = size +"," + dateTime;
		String type = mInfos.get(pos).getType();
		String path = mInfos.get(pos).getPath();
		
		// A file whose path equals the one FM reports as playing gets its name marked selected
		// and, if it is an unchecked mp3, the playing icon.
		String curMusicPath = FM.getCurMusicPlayPath();
		
		boolean isMusicPath = false;
		if ( curMusicPath != null && path.equals(curMusicPath))
		{
			data.mFileName.setSelected(true);
			isMusicPath = true;	
		}
		else
		{
			data.mFileName.setSelected(false);
		}
		
		// Folders have no favorite button and an empty info line.
		if (type.contains(DrwsFileInfo.TYPE_FOLDER))
		{		
			data.mImgBtn.setVisibility(View.INVISIBLE);
			
			// The icon choice reads the check box state, set from the map in edit mode and
			// unchecked outside it.
			if ( data.mChkBox.isChecked() )
			{
				bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_folder_selected);
			}
			else
			{
			    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_folder);
			}
			
			info = "";
		}
		else
		{
			// Each type has a plain and a selected icon, chosen by the box state. Any type not
			// listed falls through to the generic file icon, the same one doc uses.
			if (fileType == "doc")
			{
				if ( data.mChkBox.isChecked() )
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files_selected);	
				}
				else
					bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files);	
			}
			else 
			{
				if (fileType == "mov")
				{
					if ( data.mChkBox.isChecked() )
					{
						bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_movies_selected);	
					}
					else
					{
					    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_movies);	
					}
				}
				else 
					if (fileType == "mp3")
					{
						if ( data.mChkBox.isChecked() )
						{
							bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.music_selected);	
						}
						else
						{
						    if ( isMusicPath )
						        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.music_playing);
						    else
						        bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_music);	
						}
					}
					else 
						if (fileType == "img")
						{
							if ( data.mChkBox.isChecked() )
							{
								bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_images_selected);	
							}
							else
							{
							    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_images);		
							}
					
						}
						else 
							if (fileType == "pdf")
							{
								if ( data.mChkBox.isChecked() )
								{
									bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_pdf_selected);	
								}
								else
								{
								    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_pdf);	
								}
							}
							else 
								if (fileType == "ppt")
								{
									if ( data.mChkBox.isChecked() )
									{
										bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_ppt_selected);	
									}
									else
									{
									    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_ppt);	
									}
								}
								else 
									if (fileType == "word")
									{
										if ( data.mChkBox.isChecked() )
										{
											bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_word_selected);	
										}
										else
									    {
										    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_word);	
									    }
									}
									else 
										if (fileType == "txt")
										{
											if ( data.mChkBox.isChecked() )
											{
												bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_txt_selected);	
											}
											else
											{
											    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_txt);
											}
										}
										else 
											if (fileType == "excel")
											{
												if ( data.mChkBox.isChecked() )
												{
													bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_excel_selected);	
												}
												else
												{
												    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_excel);	
												}
											}
											else 
											{
												if ( data.mChkBox.isChecked() )
												{
													bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files_selected);	
												}
												else
												{
													bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files);	
												}
											}
		}
		
		}
		BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(),bitmap);
		
		data.mFileName.setText(fileName);
		data.mInfo.setText(info);
		data.mImg.setBackgroundDrawable(bmpDraw);
		// The button's tag carries the position that onClick reads back.
		data.mImgBtn.setTag(pos);
		data.mImgBtn.setOnClickListener(this);
		data.mImgBtn.setBackgroundColor(0);
		download = false;
				
		// A favorite whose path is still marked downloading has its mark removed here. The
		// animation started by onClick therefore ends on the first bind after the file becomes a
		// favorite, and the filled icon is shown.
		if ( mFavCtrl.isFavFile(mInfos.get(pos)) )
 		{
			String path2 = mInfos.get(pos).getPath();
 			download = mMapDownloading.get(path2);
 			
 			if ( download != null && download == true)
 			{
 				mMapDownloading.remove(path2);
 				download = false;
 				data.mImgBtn.setBackgroundColor(0);
 			}
 		}
		else
		{
			// A non-favorite keeps its mark; a missing entry gives null and counts as not
			// downloading.
			download = mMapDownloading.get(mInfos.get(pos).getPath());	
		}
		
 		if ( download != null && download == true)
		{
			data.mImgBtn.setImageDrawable(null);
			data.mImgBtn.setBackgroundResource(R.drawable.download_anim);
			// The background set from download_anim is cast to AnimationDrawable and started again
			// on every bind while the mark stands.
			AnimationDrawable anim = (AnimationDrawable) data.mImgBtn.getBackground();
			anim.start();
		}
		else
		{
			if ( mFavCtrl.isFavFile( mInfos.get(pos)) )
			{
				data.mImgBtn.setBackgroundColor(0);
				// favor_icon64b marks a favorite and favor_icon64 a non-favorite.
				data.mImgBtn.setImageDrawable( mContext.getResources().getDrawable(R.drawable.favor_icon64b));
			}
		    else 
			    data.mImgBtn.setImageDrawable( mContext.getResources().getDrawable(R.drawable.favor_icon64));	
		}
		
		}
		return v;
	}

    
     /**
      * Keeps mMapCheckBox, mChkCount and the selection flags in step with user checks. Example:
      * checking rows 2 and 5 gives a count of 2 and sets mMultiSel. Unchecking 5 gives 1 and
      * clears mMultiSel. Unchecking 2 gives 0 and clears mSelected.
      */
     @Override
 	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
    	 
    	boolean b = arg1;

 		if ( mInfos != null )
 		{
 			try {
 				Integer tag = (Integer) arg0.getTag();
 				DrwsFileInfo item = mInfos.get(tag.intValue());
 				Boolean checked = (Boolean) mMapCheckBox.get(tag.intValue());
 							
 				// Unchecking a box not recorded as checked leaves the count unchanged, which
 				// also absorbs the setChecked(false) calls made while binding.
 				if ( (checked == null || checked == false) && b == false )
 					return;
 				
 				// Checking a box already recorded as checked is also ignored, so the count rises
 				// only once per row.
 				if (checked != null && checked == true  && b == true )
 					return;
 				
 				mMapCheckBox.put(tag.intValue(), b);
 				
 				if ( b == true )
 				{
 					mChkCount++;
 			        Log.i("tag","onCheckedChanged " + item.getName() + " checked");
 				}
 				else
 				{
 					mChkCount--;
 					Log.i("tag","onCheckedChanged " + item.getName() + " unchecked");
 				}
 				
 				mSelected = true;
 				
 				if ( mChkCount == 0 )
                {
                    mSelected = false;
                }
                else if ( mChkCount > 1 )
                {
                    mMultiSel = true;
                }
                else
                {
                    mMultiSel = false;
                }

                // The listener gets the position, the path, the name, the new state and the
                // updated count.
                if ( mAdapterEvent != null )
                {
                    mAdapterEvent.onCheckBoxChange(tag, item.getPath(), item.getName(), b, mChkCount);
                }

 				// Redraws so the row's icon switches between its plain and selected image.
 				notifyDataSetChanged();
 			}
 			catch (Exception e)
 			{
 				String msg = e.getMessage();
 				Log.i("tag","onCheckedChanged exception message = " + msg );
 			}
 		}
	}

    /**
     * Handles the favorite button. It does nothing when no listener is registered, or while the
     * path is marked downloading. A non-favorite path is marked before the redraw, so the row
     * shows the animation; a file that is already a favorite gets no mark. The listener is then
     * told the volume id, position, path and name.
     */
    @Override
	public void onClick(View v) {
    	
		if ( mInfos != null && mAdapterEvent != null )
        {	
    	    DrwsFileInfo item = mInfos.get((Integer)v.getTag());

    	    Boolean b = mMapDownloading.get(item.getPath());
    	    if ( b != null && b == true )
   			    return;
   		
    	    if ( !mFavCtrl.isFavFile( item) )
    		{
    			mMapDownloading.put(item.getPath(), true);
    		}
    	
   		    notifyDataSetChanged();
        
            mAdapterEvent.onFavoriteBtnChecked(item.getVolid(), (Integer)v.getTag(), item.getPath(), item.getName());
        }
	}


}
