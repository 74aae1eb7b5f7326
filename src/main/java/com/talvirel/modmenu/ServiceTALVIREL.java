/*
 * Runs a floating overlay menu from a Service and links it to a native library. onCreate loads
 * saved settings, builds the whole view tree in code, adds it to the WindowManager, starts a
 * visibility check that repeats every second, and calls a native start routine. One root holds
 * three overlapping panels: a collapsed icon, an expanded list of switches and a settings panel.
 * Click listeners switch which panel is visible, and a touch listener drags the window by editing
 * the shared params. Each switch reports its label and checked state to native code. The settings
 * seek bars change icon opacity and background colour and save them through the shared editor.
 */
package com.talvirel.modmenu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;

public class ServiceTALVIREL extends Service {

	static {
		// Runs once when the class is loaded, before any instance exists. The four native methods
		// at the end are bound from this library, so calling them without it would throw
		// UnsatisfiedLinkError.
		System.loadLibrary("TALVIREL");
	}
	
	/**
	 * Pairs a label with a callback. modMenu subclasses it anonymously so that each switch keeps
	 * its own label in mod.
	 */
	public abstract class SW {
        public String mod;
        public SW(String text) {
            mod = text;
        }
        public abstract void OnWrite(boolean b);
    }

    // Floating
    public WindowManager mWindowManager;

    /**
     * Shared between initFloating, which creates it, and the touch listener, which changes x and y
     * while dragging and re-applies them.
     */
    public WindowManager.LayoutParams params;

	// SharedPreferences
    public SharedPreferences.Editor editor;
    /**
     * Alpha of the collapsed icon, saved under the key current_background.
     */
    public float curent_icon;
    /**
     * ARGB background of the expanded and settings panels, rebuilt by changeColor from the four
     * components below.
     */
    public int background_color;
    /**
     * Saved progress of the opacity bar, in the range 0 to 10.
     */
    public int mProgress_icon;
    /**
     * alpha, red, green and blue each mirror a seek bar in the range 0 to 255.
     */
    public int alpha;
    public int red;
    public int green;
    public int blue;
	
	   @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is only usable when started.
        return null;
    }

    /**
     * Owns the repeating visibility check; onDestroy clears it.
     */
    private Handler doTALVIREL_Mod_Thread;

    @Override
    public void onCreate() {
        super.onCreate();
        // Init Settings
        loadPrefs();
        // Init Floating
        initFloating();
		// Re-checks every second whether the menu should be shown
		doTALVIREL_Mod_Thread = new Handler();
		// The Handler is created in onCreate, so it runs on the main thread. updateVisibility runs at
		// once, then every 1000 ms until onDestroy removes it.
		doTALVIREL_Mod_Thread.post(new Runnable() { 
				@Override
				public void run() {
					updateVisibility();
					doTALVIREL_Mod_Thread.postDelayed(this, 1000);
				}
		});
		// Runs before the first updateVisibility, because the posted runnable only executes once
		// onCreate has returned to the main looper.
		startTALVIRELMod();
    }
	
	/**
	 * Uses INVISIBLE, not GONE, so the overlay stays attached and keeps its size while
	 * Util.isAppBackground() returns true.
	 */
	public void updateVisibility( ) {
		// Guards calls made before initFloating has assigned the root view.
		if( mFloatingView == null ) return;
		if (Util.isAppBackground()) {
            mFloatingView.setVisibility(View.INVISIBLE);
        } else {
            mFloatingView.setVisibility(View.VISIBLE);
        }
    }
	
	public View mFloatingView;
    public RelativeLayout mCollapsed;
    public LinearLayout mExpandet;
    public LinearLayout mButtonPanel;
	
    /**
     * Builds the tree rootFrame > mRootContainer > {mCollapsed, mExpandet, settings}. The three
     * panels have no relative rules, so they overlap at the top-left and their visibility decides
     * which one shows. This must run after loadPrefs, because the colours and seek positions come
     * from those fields.
     */
    public final void initFloating() {
		
		AssetManager asm = getAssets();
		
		FrameLayout rootFrame = new FrameLayout(getBaseContext());
		RelativeLayout mRootContainer = new RelativeLayout(getBaseContext());
	    mCollapsed = new RelativeLayout(getBaseContext());
	    mExpandet = new LinearLayout(getBaseContext());
		// These containers are created outside the try so they exist even if an asset fails to
		// load.
		patches =  new LinearLayout(getBaseContext());
		mButtonPanel = new LinearLayout(getBaseContext());
		mTitlle = new LinearLayout(getBaseContext());
		settingsTitle = new LinearLayout(getBaseContext());
		mSettinsMenu = new ImageView(getBaseContext());
		FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		rootFrame.setLayoutParams(flayoutParams);
		FrameLayout.LayoutParams rlayoutParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		mRootContainer.setLayoutParams(rlayoutParams);
		RelativeLayout.LayoutParams clayoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		mCollapsed.setLayoutParams(clayoutParams);
	    mCollapsed.setVisibility(View.VISIBLE);
		// The first asset that cannot be opened stops the rest of this block and is shown in a
		// long toast.
		try{
			//startimage
			ViewGroup.LayoutParams p = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			startimage = new ImageView(getBaseContext());
			startimage.setLayoutParams(p);
			// Converts dp to pixels; for example 60 dp at density 2.0 gives 120 px, and the cast
			// truncates any fraction.
			int pixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			startimage.getLayoutParams().height = pixel;
			startimage.getLayoutParams().width = pixel;
			startimage.requestLayout();
			startimage.setScaleType(ImageView.ScaleType.FIT_XY);
			//icon
			InputStream ims = asm.open("m_talvirel.png");
			Drawable d = Drawable.createFromStream(ims, null);
			ims.close();
			icon = d;
			startimage.setImageDrawable(d);
			// Uses the saved opacity, which defaults to 1 on first run.
			startimage.setAlpha(curent_icon);
			
			//close image
			closeimage = new ImageView(getBaseContext());
			p = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			closeimage.setLayoutParams(p);
			// This 23 dp size is reused for the close, minimise and settings-close icons.
			pixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());
			closeimage.getLayoutParams().height = pixel;
			closeimage.getLayoutParams().width = pixel;
			closeimage.requestLayout();
			ims = asm.open("m_close.png");
			d = Drawable.createFromStream(ims, null);
			ims.close();
			closeimage.setImageDrawable(d);
			
			//minimage
			minimage = new ImageView(getBaseContext());
			// LinearLayout params are needed because minimage sits in the LinearLayout top_icons,
			// and the MarginLayoutParams cast two lines down depends on it.
			p  = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			p.height = pixel;
			p.width = pixel;
			minimage.setLayoutParams(p);
			minimage.requestLayout();
			InputStream ims2 = asm.open("m_min.png");
			Drawable d2 = Drawable.createFromStream(ims2, null);
			ims2.close();
			minimage.setImageDrawable(d2);
			((ViewGroup.MarginLayoutParams) minimage.getLayoutParams()).rightMargin = dp2px(10);
			
			//closeimage_settings
			closeimage_settings = new ImageView(getBaseContext());
			p  = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			p.height = pixel;
			p.width = pixel;
			closeimage_settings.setLayoutParams(p);
			closeimage_settings.requestLayout();
			// Shares the same Drawable instance that minimage uses.
			closeimage_settings.setImageDrawable(d2);
			
			// settings menu
			LinearLayout.LayoutParams sett  = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			mSettinsMenu = new ImageView(getBaseContext());
			pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
			sett.height = pixel;
			sett.width = pixel;
			mSettinsMenu.setLayoutParams(sett);
			mSettinsMenu.requestLayout();
			InputStream ims3 = asm.open("m_settings.png");

			Drawable ds = Drawable.createFromStream(ims3, null);
			ims3.close();
			mSettinsMenu.setImageDrawable(ds);
			
			// openSite
			p  = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			openSite = new ImageView(getBaseContext());
			pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
			p.height = pixel;
			p.width = pixel;
			openSite.setLayoutParams(p);
			openSite.requestLayout();
			ims3 = asm.open("m_open.png");
			ds = Drawable.createFromStream(ims3, null);
			ims3.close();
			openSite.setImageDrawable(ds);
			((ViewGroup.MarginLayoutParams) openSite.getLayoutParams()).leftMargin = dp2px(5);
			
			
		}catch(IOException ex){
			Toast.makeText(getBaseContext( ), ex.toString( ), Toast.LENGTH_LONG).show( );
		}
		// The menu starts collapsed: only mCollapsed is visible.
		mExpandet.setVisibility(View.GONE);
		mExpandet.setBackgroundColor( background_color );
		
		// Fixed width of 250 dp; the height follows the switches.
		LinearLayout.LayoutParams params_mExpandet = new LinearLayout.LayoutParams(dp2px(250),WRAP_CONTENT );
		mExpandet.setLayoutParams(params_mExpandet);
		// Padding is in raw pixels, not dp.
		mExpandet.setPadding (20, 20, 20, 20);
		
		ScrollView scroll = new ScrollView(getBaseContext());
		LinearLayout.LayoutParams scroll_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		scroll.setLayoutParams(scroll_layout);
		//patches - setup
		LinearLayout.LayoutParams patches_lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		patches.setLayoutParams(patches_lp);
        patches.setOrientation(LinearLayout.VERTICAL);
		//mButtonPanel - setup
		LinearLayout.LayoutParams mButtonPanel_lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonPanel.setLayoutParams(mButtonPanel_lp);
		// mTitlle - setup
		LinearLayout.LayoutParams mTitlleLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mTitlle.setLayoutParams(mTitlleLayout);
		
		TextView title_text = new TextView(getBaseContext());
		title_text.setText("MOD MENU");
		title_text.setTextColor(Color.rgb(11,164,11));
		title_text.setTypeface(Typeface.DEFAULT_BOLD);
		title_text.setTextSize(18);
		title_text.setPadding(6,0,0,0);
		mTitlle.setPadding(0,0,0,25);
		mTitlle.addView(title_text);
		
		// View icons for top
		LinearLayout.LayoutParams top_icons_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout top_icons = new LinearLayout(getBaseContext());
		top_icons.setLayoutParams(top_icons_lp);
		// END gravity pushes the minimise and close icons to the right of the title row.
		top_icons.setGravity(Gravity.END);
	    top_icons.setVerticalGravity(Gravity.CENTER_VERTICAL);
		top_icons.addView(minimage);
		top_icons.addView(closeimage);
		mTitlle.addView(top_icons);
		//settings
		settings = new LinearLayout(getBaseContext());
		settings.setPadding(20,20,20,20);
		// The settings panel stays hidden until the settings icon is clicked.
		settings.setVisibility(View.GONE);
		settings.setBackgroundColor(background_color);
		settings.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams settings_layout  = new  LinearLayout.LayoutParams(dp2px(185),LinearLayout.LayoutParams.WRAP_CONTENT );
		settings.setLayoutParams(settings_layout);
		
		TextView settings_title_text = new TextView(getBaseContext());
		settings_title_text.setText("Settings");
		settings_title_text.setTextColor(Color.rgb(11,164,11));
		settings_title_text.setTypeface(Typeface.DEFAULT_BOLD);
		settings_title_text.setTextSize(16);
		settings_title_text.setPadding(10,10,10,10);
		settingsTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		//layout for title text
		LinearLayout.LayoutParams settingstitle_Layout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		settingstitle_Layout.gravity = Gravity.CENTER;
		settings_title_text.setLayoutParams(settingstitle_Layout);
		//Scrollview settings
		ScrollView settings_scroll = new ScrollView(getBaseContext());
		// A fixed height of 170 dp makes the settings list scroll instead of growing.
		LinearLayout.LayoutParams settings_scroll_layout  = new LinearLayout.LayoutParams(WRAP_CONTENT,dp2px(170));
		settings_scroll.setLayoutParams(settings_scroll_layout);
		//Linearlayout in scrollview(settings_scroll_linear)
		LinearLayout settings_scroll_linear = new LinearLayout(getBaseContext());
		LinearLayout.LayoutParams settings_scroll_linear_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		settings_scroll_linear.setLayoutParams(settings_scroll_linear_lp);
		settings_scroll_linear.setOrientation(LinearLayout.VERTICAL);
		//TextView-inside linearlayout in scrollview
		//TextView-inside linearlayout in scrollview - ICON
		TextView opacity_icon = new TextView(getBaseContext());
		opacity_icon.setText("Change opacity icon");
		opacity_icon.setTypeface(Typeface.DEFAULT_BOLD);
		opacity_icon.setTextColor(Color.WHITE);
		opacity_icon.setPadding(10,10,10,10);
		
		current_opacity_icon = new TextView(getBaseContext());
		// Shows the float as stored, for example Opacity:1.0.
		current_opacity_icon.setText("Opacity:" + curent_icon);
		current_opacity_icon.setTextColor(Color.rgb(109,109,109));
		current_opacity_icon.setPadding(10,10,10,10);
		//TextView-inside linearlayout in scrollview - Color
		TextView background_menu = new TextView(getBaseContext());
		background_menu.setText("Change color background");
		background_menu.setTypeface(Typeface.DEFAULT_BOLD);
		background_menu.setTextColor(Color.WHITE);
		background_menu.setPadding(10,10,10,10);
		
		alpha_text = new TextView(getBaseContext());
		alpha_text.setText("Alpha:" + alpha);
		alpha_text.setTextColor(Color.rgb(109,109,109));
		alpha_text.setPadding(10,10,10,10);
		
		red_text = new TextView(getBaseContext());
		red_text.setText("Red:" + red);
		red_text.setTextColor(Color.rgb(109,109,109));
		red_text.setPadding(10,10,10,10);
	
		green_text = new TextView(getBaseContext());
		green_text.setText("Green:" + green);
		green_text.setTextColor(Color.rgb(109,109,109));
		green_text.setPadding(10,10,10,10);
		
		blue_text = new TextView(getBaseContext());
		blue_text.setText("Blue:" + blue);
		blue_text.setTextColor(Color.rgb(109,109,109));
		blue_text.setPadding(10,10,10,10);
		
		// Seek's 
		seek_icon = new SeekBar(getBaseContext());

		// Ten steps for the icon opacity; the listener turns each step into an alpha through
		// Util.getConvertetValue.
		seek_icon.setMax(10);
		seek_icon.setProgress( mProgress_icon ); 
		seek_alpha = new SeekBar(getBaseContext());
		// 255 matches the range of a Color.argb component.
		seek_alpha.setMax(255);
		seek_alpha.setProgress(alpha); 
		seek_red = new SeekBar(getBaseContext());
		seek_red.setMax(255);
		seek_red.setProgress(red);
		seek_green = new SeekBar(getBaseContext());
		seek_green.setMax(255);
		seek_green.setProgress(green);
		seek_blue =   new SeekBar(getBaseContext());
		seek_blue.setMax(255);
		seek_blue.setProgress(blue);
		//Add Views
		settingsTitle.addView(settings_title_text);
		settingsTitle.addView(closeimage_settings);
		settings.addView(settingsTitle);
		settings.addView(settings_scroll);
		settings_scroll.addView(settings_scroll_linear);
		settings_scroll_linear.addView(opacity_icon);
		settings_scroll_linear.addView(current_opacity_icon);
		settings_scroll_linear.addView(seek_icon);
		settings_scroll_linear.addView(background_menu);
		settings_scroll_linear.addView(alpha_text);
		settings_scroll_linear.addView(seek_alpha);
		settings_scroll_linear.addView(red_text);
		settings_scroll_linear.addView(seek_red);
		settings_scroll_linear.addView(green_text);
		settings_scroll_linear.addView(seek_green);
		settings_scroll_linear.addView(blue_text);
		settings_scroll_linear.addView(seek_blue);
		// patches receives mTitlle first; modMenu later appends the switches and then
		// mButtonPanel, which keeps the button panel at the bottom.
		rootFrame.addView(mRootContainer);
		mRootContainer.addView(mCollapsed);
		mRootContainer.addView(mExpandet);
		mRootContainer.addView(settings);
		mCollapsed.addView( startimage );
		mExpandet.addView(patches);
		patches.addView(mTitlle);
		
		//OpenSite
		sitename_with_icon = new LinearLayout(getBaseContext());
		LinearLayout.LayoutParams sitename_with_icon_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		sitename_with_icon.setGravity(Gravity.END);
	    sitename_with_icon.setVerticalGravity(Gravity.CENTER_VERTICAL);
		sitename_with_icon.setLayoutParams(sitename_with_icon_lp);
		
		TextView sitename= new TextView(getBaseContext());
		sitename.setText("MODSITE.EXAMPLE");
		sitename.setTextColor(Color.rgb(72,72,72));
		sitename.setTypeface(Typeface.DEFAULT_BOLD);
		sitename.setTextSize(16);
		sitename_with_icon.addView(sitename );
		sitename_with_icon.addView(openSite );
		
		mButtonPanel.setPadding(0,20,0,0);
		mButtonPanel.addView( mSettinsMenu );
		mButtonPanel.addView(sitename_with_icon);
		
	    // Assigned before addView so updateVisibility and isViewCollapsed see a non-null view from here on.
	    mFloatingView = rootFrame;
		
		 // From Android O, overlays from apps must use TYPE_APPLICATION_OVERLAY. Older versions
		 // use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
			 WRAP_CONTENT, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			 PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
			WRAP_CONTENT, WRAP_CONTENT, TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
        }
		// x and y count from the top-left, so the window starts 100 px down.
		params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0; 
		params.y = 100;


        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 

        // This fails unless the app may draw over other apps.
        mWindowManager.addView(mFloatingView, params);

		// Each call creates a separate listener, so the root and the icon keep separate drag
		// state.
		mFloatingView.setOnTouchListener(onTouchListener());
		startimage.setOnTouchListener(onTouchListener());
        // Both calls need the views created above.
        initMenuButton(mCollapsed, mExpandet);
		modMenu();
	}
	
	// OnTouch Listener
	public final View.OnTouchListener onTouchListener() {
        // The listener captures mCollapsed and mExpandet when it is created, so later reassignment
        // of those fields does not affect it.
        return new View.OnTouchListener() {

            private final View collapsedView = mCollapsed;
            private final View expandedView = mExpandet;
			
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override public boolean onTouch(View v, MotionEvent event) {
				
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Saves the window position and the raw screen touch point. Raw
                        // coordinates are used because the view itself moves during the drag.
                        initialX = params.x;
                        initialY = params.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Consuming ACTION_DOWN is what makes MOVE and UP arrive at this listener.
                        return true;
						
                    case MotionEvent.ACTION_UP:
                        // For example, a release 12 px right of the press gives Xdiff 12, which is
                        // not below 10, so it counts as a drag, not a tap.
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);

                        // A release close to the press point counts as a tap
                        if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
                            // A tap only expands the menu; a tap on the expanded panel changes
                            // nothing.
                            if (isViewCollapsed()) {

                                collapsedView.setVisibility(View.GONE);
                                expandedView.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        // For example, starting at (0, 100) and moving the finger by (+30, -20)
                        // puts the window at (30, 80).
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Other actions, such as cancel, are left unconsumed.
                return false;
            }
        };
    }
	
	// initMenuButton
	public final void initMenuButton(final View collapsedView, final View expandedView) {
		startimage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                collapsedView.setVisibility(View.GONE);
                expandedView.setVisibility(View.VISIBLE);
            }
        });
		
		closeimage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stopping the service leads to onDestroy, which removes the overlay and the
                // repeating check.
                stopSelf();
            }
        });
		minimage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                collapsedView.setVisibility(View.VISIBLE);
				expandedView.setVisibility(View.GONE);
            }
        });
		// The settings panel replaces both of the other panels.
		mSettinsMenu.setOnClickListener(new View.OnClickListener() {
				private final View settingsView = settings;
            @Override public void onClick(View v) {
                settingsView.setVisibility(View.VISIBLE);
                collapsedView.setVisibility(View.GONE);
				expandedView.setVisibility(View.GONE);
            }
        });
		// Closing settings returns to the expanded panel, not to the icon.
		closeimage_settings.setOnClickListener(new View.OnClickListener() {
				private final View settingsView = settings;
            @Override public void onClick(View v) {
                settingsView.setVisibility(View.GONE);
                expandedView.setVisibility(View.VISIBLE);
            }
        });
		seek_icon.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                     // The setProgress calls in initFloating ran before this listener was
                     // attached, so startup does not trigger it. The value stored under
                     // current_background is what loadPrefs reads back into curent_icon.
                     curent_icon = Util.getConvertetValue( progress );
					 startimage.setAlpha(curent_icon);
                        current_opacity_icon.setText( "Opacity:" + curent_icon);
						// Each apply() saves in the background and does not block the UI thread.
						editor.putFloat("current_background",curent_icon).apply();
						editor.putInt("current_progress_icon", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
		});
		
		seek_alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // changeColor reads all four bars, so moving any one of them rebuilds the whole
              // colour.
              changeColor ();
			  editor.putInt("current_progress_alpha",progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
			
        });
		
		seek_red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               changeColor ();
			   editor.putInt("current_progress_red",progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
		
		seek_green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               changeColor ();
			   editor.putInt("current_progress_green",progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

		seek_blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               changeColor ();
			   editor.putInt("current_progress_blue",progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
		sitename_with_icon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                collapsedView.setVisibility(View.VISIBLE);
	            expandedView.setVisibility(View.GONE);
				// The menu collapses first, then the native code supplies the Intent to start.
				startActivity(createIIntent( ));
            }
        });
		
    }
	
	//Method - changeColor
	public final void changeColor( ) {
		// Example: the defaults alpha 255 and red, green and blue 33 give 0xFF212121, which is the
		// default in loadPrefs.
		alpha = seek_alpha.getProgress();
		red = seek_red.getProgress();
	    green = seek_green.getProgress();
	    blue = seek_blue.getProgress();
		background_color = Color.argb(alpha, red, green, blue);
		
		alpha_text.setText("Alpha:" + alpha);
		red_text.setText("Red:" + red);
	    green_text.setText("Green:" + green);
		blue_text.setText("Blue:" + blue);
		settings.setBackgroundColor(background_color);
		mExpandet.setBackgroundColor(background_color);
		// Only the combined colour is saved here; the seek listeners save each component under its
		// own key.
		editor.putInt("background_color", background_color).apply();
	}
	
    public LinearLayout mTitlle;
	public LinearLayout settings;
	public LinearLayout settingsTitle;
	public LinearLayout patches;
	public LinearLayout sitename_with_icon;
	
	// Модификация меню 
    public final void modMenu() {
        // Adds one Switch per native label, in array order, then appends the button panel last. It
        // needs patches and mButtonPanel from initFloating.
        String[] items = getTALVIREL_Data();
        for(int i = 0; i < items.length; i++) {
            final SW writer = new SW(items[i]) {
                public void OnWrite(boolean b) {
                    // mod holds this switch's label, so native code can tell which item was
                    // toggled.
                    switchTALVIREL_Mod(mod,b);
                }
            };
            addSwitch(items[i], writer);
        }
		patches.addView( mButtonPanel );
    }
    public final void addSwitch(String name, final SW listner) {
        // Uses the service itself as the context, unlike the other views, which use
        // getBaseContext().
        Switch sw = new Switch(this);
        sw.setText(name);
		sw.setTextColor( Color.WHITE );
		sw.setPadding(6,0,0,20);
        sw.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Runs on every change of checked state. Switches start unchecked and their
                    // state is not saved.
                    listner.OnWrite(isChecked);
                }
        });
        patches.addView(sw);
    }
	
	
	// LoadPrefs
	
	public final void loadPrefs( ) {
		// Must run before initFloating. The default values apply on first run, and the editor is
		// kept for the listeners to save changes.
		SharedPreferences Prefs = getApplicationContext( ).getSharedPreferences( "mod_menu", Context.MODE_PRIVATE );
		editor = Prefs.edit( );
		// 0xFF212121 equals argb(255, 33, 33, 33), which matches the component defaults below.
		background_color = Prefs.getInt( "background_color",0xFF212121 );
		curent_icon = Prefs.getFloat( "current_background",1 );
		alpha = Prefs.getInt("current_progress_alpha", 255);
		red = Prefs.getInt("current_progress_red", 33);
		green = Prefs.getInt("current_progress_green", 33);
		blue = Prefs.getInt("current_progress_blue", 33);
		// 10 is the maximum of seek_icon.
		mProgress_icon = Prefs.getInt("current_progress_icon", 10);
	}

	public final int dp2px(int dps)
	{
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example 25 dp at density
		// 1.5 gives 37.5 + 0.5, which truncates to 38.
		return (int) (dps * scale + 0.5f);
	}
	public final boolean isViewCollapsed() {
        // Also returns true while the root view is still null.
        return mFloatingView == null || mCollapsed.getVisibility() == View.VISIBLE;
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tells the system not to recreate the service after it kills it.
        return START_NOT_STICKY;
    }
	
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when its app's task is swiped away; the 100 ms sleep briefly blocks
        // the calling thread before the superclass runs.
        stopSelf();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the runnable, which would otherwise keep re-posting itself every second.
        doTALVIREL_Mod_Thread.removeCallbacksAndMessages(null);
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
	/**
	 * These are bound from the library loaded in the static block, so their signatures must match
	 * the native side.
	 */
	private native String[] startTALVIRELMod();
	private native String[] getTALVIREL_Data();
	private native void switchTALVIREL_Mod(String mod, boolean b);
	private native Intent createIIntent( );
    
	 // ImageView
	 public ImageView mSettinsMenu;
	 public ImageView startimage;
	 public ImageView closeimage;
	 public ImageView closeimage_settings;
	 public ImageView minimage;
	 public ImageView openSite;
	 // Drawable
	 public Drawable icon;
	 // TextView
	public TextView current_opacity_icon; 	
	public TextView red_text;
	public TextView green_text;
	public TextView blue_text;
	public TextView alpha_text;
	//SeekBar
	public SeekBar seek_icon;
	public SeekBar seek_alpha;
	public SeekBar seek_red;
	public SeekBar seek_green;
	public SeekBar seek_blue;
}
