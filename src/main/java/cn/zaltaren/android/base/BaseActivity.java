/*
 * Base activity that every screen extends to share the login, about and exit flow, the options
 * menu, a progress dialog and analytics hooks. Login, logout and about screens are held as static
 * classes in Const4LoginAndAbout and set once through init. The menu, the back key and any child
 * result that returns RESULT_OK all lead to startAbout, startLogin or showExit. Subclasses load
 * data through miwHandler: BuildData runs on a worker thread, then ShowData runs on the thread
 * that called miwHandler.
 */
package cn.zaltaren.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements MenuItem.OnMenuItemClickListener{
	
	/**
	 * Outermost activity in the getParent chain. Dialogs are built on it so they can show even
	 * when this activity is embedded inside a parent activity.
	 */
	private Context baseContext;
	protected SharedPreferences prefs;
	
	/**
	 * Shared progress dialog: miwHandler shows it and the completion handler cancels it before
	 * ShowData.
	 */
	public ProgressDialog Dialog;
	
	/**
	 * Index 0 is the dialog title and the exit button label, index 1 the message, and index 2 the
	 * label of the button that keeps the app open.
	 */
	public String[] exitmsg = {"退出","您真的想要退出吗？\r\n","不退出"};
	public String[] waiting = {"稍候","正在获取数据..."};

	/**
	 * Runs on the thread that called miwHandler, after BuildData has returned or thrown.
	 */
	public abstract void ShowData();
	/**
	 * Runs on a worker thread, so it must not touch views.
	 */
	public abstract void BuildData(Void... params);
	
	/**
	 * Static and shared by every activity. A null entry turns off that screen's menu action or
	 * redirect.
	 */
	public static class Const4LoginAndAbout { 
		static Class<?> login,logout,about;
	}
	
	/**
	 * Leaves logout null, so showExit falls back to the confirmation dialog.
	 */
	public static void init(Class<?> login, Class<?> about){
		init(null, login, about);
	}
	
	public synchronized static void init(Class<?> logout, Class<?> login, Class<?> about){		
		Const4LoginAndAbout.login = login;
		Const4LoginAndAbout.logout = logout;
		Const4LoginAndAbout.about = about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		
		MyApplication.getInstance().addActivity(this);

		// Climbs the parents to the top: if A hosts B, B.getParent() is A and A.getParent() is
		// null, so baseContext becomes A.
		Context tempC = this;
		while(tempC != null){
			baseContext = tempC;
			tempC = ((Activity) tempC).getParent();
		}
		
		// Must come before setContentView, so subclasses set their layout after calling
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/**
		 * PreferenceManager提供功能去读取SharedPreferences的值
		 * getDefaultSharedPreferences方法会返回默认的SharedPreferences实例
		 */
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Needs baseContext, which the loop above has just set.
		initDialog();
	}
	
	public synchronized void startLogin(int requestCode) {
		// Does nothing when no login screen is set or when this is the login screen itself.
		if (getClass() != Const4LoginAndAbout.login && Const4LoginAndAbout.login != null) {
			Intent i = new Intent();
			i.setClass(this, Const4LoginAndAbout.login);
			startActivityForResult(i, requestCode);	
		}
	}
	
	public synchronized void startAbout(int requestCode) {
		if (Const4LoginAndAbout.about != null && getClass() != Const4LoginAndAbout.about) {
			Intent i = new Intent();
			i.setClass(this, Const4LoginAndAbout.about);
			startActivityForResult(i, requestCode);
		}
	}														  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child result of RESULT_OK, whatever the requestCode, starts the exit flow.
		switch (resultCode) {
		case Activity.RESULT_OK:
			showExit();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initDialog() {
		Dialog = new ProgressDialog(baseContext);
		Dialog.setTitle(waiting[0]);
		Dialog.setMessage(waiting[1]);
		Dialog.getWindow().getAttributes().alpha = 0.7f;

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			Toast.makeText(getApplicationContext(), "请使用菜单键选择相应功能。", Toast.LENGTH_LONG).show();
			break;
		case KeyEvent.KEYCODE_BACK:
			// Login, about and logout screens just close on back; every other screen asks before
			// exiting.
			if (getClass() == Const4LoginAndAbout.about || getClass() == Const4LoginAndAbout.login
					|| getClass() == Const4LoginAndAbout.logout) {
				finish();
			} else {
				showExit();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	protected void miwHandler(final Void... params) {
		Dialog.show();
		// Binds to the looper of the calling thread, so miwHandler must be called from a thread
		// that has one, normally the UI thread.
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg){
				// Only the worker's completion message, what 824, is handled; anything else is
				// ignored.
				if(msg.what == 824){
					try {
						if (Dialog.isShowing())
							Dialog.cancel();
						
						ShowData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		};
		
		new Thread() {
			public void run() {
				// Gives the worker a looper so that code in BuildData needing one, such as a
				// Handler, doesn't throw. The loop ends once what BuildData queued on it has run.
				Looper.prepare();
				try {
					sleep(500);
					BuildData(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even when BuildData throws, so the dialog is still dismissed and ShowData
				// still runs.
				Message m = new Message();
				m.what = 824;
				mHandler.sendMessage(m);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	
	private void saveOpt(String flag) {
		try {
			prefs.edit().putBoolean(flag, false).commit();
		} catch (Exception e) {

		}

	}

	/**
	 * Returns true on the first call for a flag and stores false, so later calls return false.
	 * Example: "guide" gives true, then false. A failed read returns true.
	 */
	public boolean isFirstRUN(String flag) {
		boolean isFirstRUN = true;
		try {
			isFirstRUN = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(flag, true);
			saveOpt(flag);
		} catch (Exception e) {

		}
		return isFirstRUN;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// About and login screens get no menu items.
		if (getClass() != Const4LoginAndAbout.about&& getClass() != Const4LoginAndAbout.login) {
			menu.add(Menu.NONE, 0, 0, "关于").setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, 1, 1, "重新登录").setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, 2, 2, "退出").setOnMenuItemClickListener(this);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startAbout(0);
			break;
		case 1:
			startLogin(0);
			break;
		case 2:
			showExit();
			break;
		}
		// Returning false lets the normal menu handling go on after this listener.
		return false;
	}
	
	private void showExit() {
		// A configured logout screen replaces the dialog, and CLEAR_TOP removes the activities
		// above it if it is already in the task.
		if (Const4LoginAndAbout.logout != null) {
			Intent intent = new Intent();
			intent.setClass(this, Const4LoginAndAbout.logout);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
			builder.setTitle(exitmsg[0]).setMessage(exitmsg[1]).setCancelable(false);
			// When this preference is set, an extra button sends the user to the home screen and
			// leaves the app running.
			boolean isbdmp3 = prefs.getBoolean("isbdmp3", false);
			if (isbdmp3) {
				builder.setPositiveButton("后台播放", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_HOME);
						BaseActivity.this.startActivity(intent);
					}
				});
			}
			builder.setNeutralButton(exitmsg[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Logout();
				}
			});
			builder.setNegativeButton(exitmsg[2], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			if (isbdmp3) {
				alert.getWindow().getAttributes().alpha = 0.7f;
			}
			alert.show();
		}
	}
	
	/**
	 * Subclasses may override it to add cleanup before the application-wide exit.
	 */
	protected void Logout(){
		MyApplication.getInstance().exit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls are made as a pair across the lifecycle.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
